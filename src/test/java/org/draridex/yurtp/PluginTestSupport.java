package org.draridex.yurtp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.YuRandomTeleportApi;
import org.junit.jupiter.api.AfterAll;

import standin.StandInServer;

/**
 * Boots the stand-in server once per test class (SoundUtils allows one enable per JVM) in a
 * temporary folder, with the plugin from the classpath, and drives it as the console does.
 */
abstract class PluginTestSupport {
    /** Keeps the tests off the network: the update check is only turned on where it is tested. */
    static final String NO_UPDATE_CHECK = "update-check:\n  enabled: false\n";

    static StandInServer server;
    static File folder;
    static YuRandomTeleport plugin;

    static void boot(boolean vault, boolean placeholderApi, String config) throws Exception {
        folder = Files.createTempDirectory("yurtp").toFile();
        if (config != null) {
            write(dataFile("config.yml"), config);
        }
        server = new StandInServer(folder, vault, placeholderApi);
        server.start();
        plugin = YuRandomTeleport.getInstance();
    }

    @AfterAll
    static void shutDown() {
        if (plugin != null && plugin.isEnabled()) {
            server.stop();
        }
    }

    static File dataFile(String name) {
        return new File(folder, "plugins/YuRandomTeleport/" + name);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** config.yml becomes these settings (the plugin adds every other key) and is reloaded. */
    static void configure(String yaml) throws IOException {
        write(dataFile("config.yml"), NO_UPDATE_CHECK + yaml);
        run("rtp reload");
    }

    static int mark() {
        return server.output.size();
    }

    static void run(String line) {
        server.runLine(line);
    }

    static void ticks(int count) {
        server.tick(count);
    }

    static Player join(String name, boolean op) {
        Player player = server.join(name, "en_us");
        if (op) {
            run("op " + name);
        }
        return player;
    }

    /** What was printed since the mark. */
    static List<String> since(int mark) {
        synchronized (server.output) {
            return new ArrayList<>(server.output.subList(mark, server.output.size()));
        }
    }

    /** What the player was sent since the mark, colours stripped and prefix included. */
    static List<String> sentTo(String name, int mark) {
        List<String> messages = new ArrayList<>();
        for (String line : since(mark)) {
            if (line.startsWith("[to " + name + "] ")) {
                messages.add(line.substring(name.length() + 6));
            }
        }
        return messages;
    }

    static YuRandomTeleportApi api() {
        return Bukkit.getServer().getServicesManager().getRegistration(YuRandomTeleportApi.class).getProvider();
    }

    static TeleportResult await(CompletableFuture<TeleportResult> future) throws Exception {
        for (int i = 0; i < 400 && !future.isDone(); i++) {
            ticks(1);
        }
        return future.getNow(null);
    }

    static void listen(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }
}
