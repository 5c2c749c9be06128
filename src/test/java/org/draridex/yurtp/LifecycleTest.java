/*
 * Runs in @Order: the enable checks first, then independent checks at order 2, and the server stop
 * last, because stopping disables the plugin and leaves nothing for later tests. Boots with no
 * config.yml written, so the plugin creates its own files, which the first test checks together
 * with the enable log, the rtp executor, the API service and the move listener. Help and tab
 * completion are compared between non-op Alice and op Olga.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.draridex.yurtp.api.YuRandomTeleportApi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1, 10, 11 and 19: enable, help, tab completion, metrics, and last of all disable. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest extends PluginTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // A null config makes boot skip writing config.yml, so the file checked next comes from
        // the plugin itself.
        boot(true, true, null);
        join("Alice", false);
        join("Olga", true);
    }

    @Test
    @Order(1)
    void enableWritesFilesAndRegistersCommandApiAndListener() {
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("lang/en_US.yml").isFile());
        assertTrue(dataFile("lang/zh_CN.yml").isFile());
        String log = String.join("\n", since(0));
        assertTrue(log.contains("[INFO] [YuRandomTeleport] YuRandomTeleport enabled."));
        assertTrue(log.contains(YuRandomTeleport.OFFICIAL_MODRINTH_URL));
        // A Missing message line would mean a text key had no entry in the bundled languages.
        assertFalse(log.contains("Missing message"), log);
        assertNotNull(server.getPluginCommand("rtp").getExecutor());
        assertNotNull(api());
        // The cancel listener is registered: moving a block ends a pending teleport.
        int mark = mark();
        run("as Alice /rtp");
        // Moving one block during Alice's countdown must produce the cancel message.
        run("move Alice 1 0 0");
        assertTrue(sentTo("Alice", mark).contains("[YuRTP] Teleport cancelled."));
    }

    @Test
    @Order(2)
    void metricsWritesItsBStatsConfig() {
        // The bStats file sits under the server folder's plugins directory, not inside the
        // plugin's data folder.
        assertTrue(new File(folder, "plugins/bStats/config.yml").isFile());
    }

    @Test
    @Order(2)
    void helpListsWhatTheSenderMayUse() {
        int mark = mark();
        run("as Alice /rtp help");
        List<String> player = sentTo("Alice", mark);
        assertTrue(player.contains("/rtp [world] - teleport yourself to a random safe place"), player.toString());
        // Alice is not op, so help leaves out the reload line.
        assertFalse(player.toString().contains("reload"));
        mark = mark();
        run("as Olga /yurtp help");
        assertTrue(sentTo("Olga", mark).contains("/yurtp reload - reload the configuration and languages"));
    }

    @Test
    @Order(2)
    void tabCompletesSubcommandsPlayersAndWorlds() {
        int mark = mark();
        // The trailing space asks for the first argument: subcommands, online players and world
        // names, all in one printed list.
        run("tab Alice rtp ");
        // From the prefix re, op Olga gets only reload.
        run("tab Olga rtp re");
        // After a player name the second argument is a world, filtered by the prefix, so plain
        // world is dropped.
        run("tab Alice rtp Olga world_");
        List<String> printed = since(mark);
        for (String name : List.of("[help, ", "Alice", "Olga", "world, world_nether, world_the_end]")) {
            assertTrue(printed.get(0).contains(name), printed.get(0));
        }
        // Alice cannot reload, so it is also absent from her completions.
        assertFalse(printed.get(0).contains("reload"));
        assertEquals("[reload]", printed.get(1));
        assertEquals("[world_nether, world_the_end]", printed.get(2));
    }

    @Test
    @Order(3)
    void stopLogsDisabledAndUnregistersTheApi() {
        int mark = mark();
        // After this stop, the support class's shutDown finds the plugin disabled and does not
        // stop again.
        server.stop();
        assertTrue(since(mark).contains("[INFO] [YuRandomTeleport] YuRandomTeleport disabled."));
        // Disabling must drop the API service registration and clear the static instance.
        assertNull(Bukkit.getServer().getServicesManager().getRegistration(YuRandomTeleportApi.class));
        assertNull(YuRandomTeleport.getInstance());
    }
}
