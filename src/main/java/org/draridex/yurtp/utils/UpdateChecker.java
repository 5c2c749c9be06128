package org.draridex.yurtp.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.draridex.yurtp.YuRandomTeleport;
import org.draridex.yurtp.platform.PlatformScheduler;

/**
 * Asks Modrinth's version list once, after a delay and off the server thread, for the newest
 * published version, and logs it on the server thread when it is newer than the running one.
 */
public final class UpdateChecker {
    /**
     * Modrinth's version list of the project behind OFFICIAL_MODRINTH_URL; update-check.url
     * overrides it.
     */
    public static final String DEFAULT_URL = "https://api.modrinth.com/v2/project/yurtp/version";
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]*)\"");
    private static final int TIMEOUT_MILLIS = 10000;

    private final YuRandomTeleport plugin;
    private final PlatformScheduler scheduler;
    private final MessageManager messageManager;
    private final boolean debug;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "YuRandomTeleport-UpdateChecker");
        // Never keeps the server from shutting down.
        thread.setDaemon(true);
        return thread;
    });

    public UpdateChecker(YuRandomTeleport plugin, PlatformScheduler scheduler, MessageManager messageManager,
            boolean debug) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.messageManager = messageManager;
        this.debug = debug;
    }

    public void start(long delaySeconds) {
        // Read here, on the server thread, while the configuration is not being reloaded.
        String url = plugin.mainConfig().getString("update-check.url", DEFAULT_URL);
        String current = plugin.getDescription().getVersion();
        executor.schedule(() -> check(url, current), Math.max(0L, delaySeconds), TimeUnit.SECONDS);
    }

    /**
     * Drops a check that has not run and ends the thread. A check already under way logs nothing
     * once this has been called, so a reload never leaves two checkers reporting.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    private void check(String url, String current) {
        try {
            String latest = newestVersion(read(url, current));
            if (latest != null && compareVersions(latest, current) > 0) {
                scheduler.runGlobal(() -> {
                    if (!executor.isShutdown()) {
                        plugin.getLogger().info(messageManager.getLogMessage("update-available",
                                "version", current, "latest", latest, "url", YuRandomTeleport.OFFICIAL_MODRINTH_URL));
                    }
                });
            }
        } catch (IOException | RuntimeException error) {
            if (debug) {
                plugin.getLogger().warning(messageManager.getLogMessage("update-check-failed",
                        "error", String.valueOf(error)));
            }
        }
    }

    private static String read(String url, String current) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Modrinth asks every client to name itself.
        connection.setRequestProperty("User-Agent", "YuRandomTeleport/" + current);
        // \A matches only at the start of the input, so the one token is the whole answer.
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * The highest version_number in the list, whatever its order; null when there is none.
     */
    private static String newestVersion(String json) {
        String newest = null;
        Matcher matcher = VERSION_NUMBER.matcher(json);
        while (matcher.find()) {
            if (newest == null || compareVersions(matcher.group(1), newest) > 0) {
                newest = matcher.group(1);
            }
        }
        return newest;
    }

    /**
     * Compares the numbers in two versions part by part, a missing part counting as 0: 1.10 is
     * newer than 1.9, and 1.2 equals 1.2.0.
     */
    private static int compareVersions(String left, String right) {
        String[] a = left.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] b = right.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0L;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0L;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
