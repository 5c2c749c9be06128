/*
 * Checks that reload works only for a permitted sender and adds missing keys to config.yml, and
 * that the update check reads a version list from a local file URL. The update test rewrites
 * config.yml to point the check at that file with no delay, reloads, then ticks and sleeps for
 * real time before counting log lines, since the check's result appears only after time passes.
 * Counts are taken over the whole log, so they add up across reloads.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9 and 18: reload, and the update check against a version list on this machine. */
class ReloadUpdateTest extends PluginTestSupport {
    /**
     * The %s is filled with the running version before comparing whole log lines.
     */
    private static final String UPDATE_LINE = "[INFO] [YuRandomTeleport] Version 9.10.0 is out (running "
            + "%s): " + YuRandomTeleport.OFFICIAL_MODRINTH_URL;

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK);
        join("Olga", true);
        join("Alice", false);
    }

    @Test
    void reloadRereadsTheConfigForThoseAllowed() throws Exception {
        int mark = mark();
        run("as Alice /rtp reload");
        // Written between the two reloads, so Alice's refused reload reads nothing and only Olga's
        // reload picks up 7 seconds.
        write(dataFile("config.yml"), NO_UPDATE_CHECK + "cooldown:\n  seconds: 7\n");
        run("as Olga /rtp reload");
        assertEquals(List.of("[YuRTP] You don't have permission to do that."), sentTo("Alice", mark));
        assertEquals(List.of("YuRandomTeleport reloaded."), sentTo("Olga", mark));
        // The plugin writes back keys the file lacked, such as wait-seconds.
        assertTrue(read(dataFile("config.yml")).contains("wait-seconds: 5"), "updated with the missing keys");
        run("as Alice /rtp");
        // The first /rtp finishes and starts the 7-second cooldown; the second, a moment later, is
        // refused with the 7 seconds left.
        ticks(106);
        mark = mark();
        run("as Alice /rtp");
        assertEquals(List.of("[YuRTP] Alice can teleport again in 7 seconds."), sentTo("Alice", mark));
    }

    /**
     * Ticks once every 20 ms until the wait runs out, then counts the exact line in the whole log
     * since start.
     */
    private static long updateLines(String line, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            ticks(1);
            Thread.sleep(20);
        }
        return since(0).stream().filter(line::equals).count();
    }

    @Test
    void aNewerVersionIsLoggedOncePerStartAndNothingWhenCurrent() throws Exception {
        String current = plugin.getDescription().getVersion();
        File versions = new File(folder, "versions.json");
        // 9.10.0 is the newest when each part is compared as a number (10 above 9), although 9.9.1
        // would sort higher as text; the log line expects 9.10.0.
        write(versions, "[{\"version_number\":\"9.9.1\"},{\"name\":\"x\", \"version_number\": \"9.10.0\"},"
                + "{\"version_number\":\"" + current + "\"}]");
        // This config has no update-check enabled line, so the check runs, with no delay and the
        // file's URL.
        write(dataFile("config.yml"), "update-check:\n  delay-seconds: 0\n  url: " + versions.toURI() + "\n");
        String line = String.format(UPDATE_LINE, current);
        run("rtp reload");
        assertEquals(1, updateLines(line, 1500));
        run("rtp reload");
        run("rtp reload");
        // Two more reloads raise the count from 1 to only 2, not 3.
        assertEquals(2, updateLines(line, 1500));

        // Only the current version and an older one are listed, so no update line may appear.
        write(versions, "[{\"version_number\":\"" + current + "\"},{\"version_number\":\"0.9\"}]");
        int mark = mark();
        run("rtp reload");
        updateLines(line, 1000);
        assertTrue(since(mark).stream().noneMatch(printed -> printed.contains(" is out ")), since(mark).toString());
    }
}
