/*
 * Drives the public API against one server booted for the whole class and checks the events it
 * fires and the placeholders it feeds. The listener registered at start records destination and
 * cancel events in a shared list. It vetoes start or destination events for whichever player name
 * the static veto fields hold. Each test joins a player of its own, so cooldowns and list entries
 * from one test don't affect another.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.TeleportSnapshot;
import org.draridex.yurtp.api.TeleportStatus;
import org.draridex.yurtp.api.YuRandomTeleportApi;
import org.draridex.yurtp.api.event.RandomTeleportCancelEvent;
import org.draridex.yurtp.api.event.RandomTeleportDestinationEvent;
import org.draridex.yurtp.api.event.RandomTeleportStartEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 13 to 15: the API from the ServicesManager, the events, the placeholders. */
class ApiEventsTest extends PluginTestSupport {
    /**
     * Holds "<name> to <world>" for each destination event and "<name> <reason>" for each cancel
     * event. The list is never cleared, so the tests only check whether it contains an entry,
     * using their own player names.
     */
    private static final List<String> events = new ArrayList<>();
    /**
     * The name of the player whose start event is cancelled. While it is null nobody is vetoed,
     * because String.equals(null) is false.
     */
    private static volatile String vetoStartOf;
    private static volatile String vetoDestinationOf;
    private static World world;

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK);
        world = server.getWorld("world");
        listen(new Listener() {
            @EventHandler
            public void onStart(RandomTeleportStartEvent event) {
                event.setCancelled(event.getPlayer().getName().equals(vetoStartOf));
            }

            @EventHandler
            public void onDestination(RandomTeleportDestinationEvent event) {
                // The entry is recorded before the veto is applied, so a vetoed destination still
                // appears in the list. startAndDestinationEventsCanCancel relies on this.
                events.add(event.getPlayer().getName() + " to " + event.getDestination().getWorld().getName());
                // Sets cancelled to exactly whether the name matches, which can also clear a
                // cancel set earlier for the same event.
                event.setCancelled(event.getPlayer().getName().equals(vetoDestinationOf));
            }

            @EventHandler
            public void onCancel(RandomTeleportCancelEvent event) {
                events.add(event.getPlayer().getName() + " " + event.getReason());
            }
        });
    }

    /**
     * Takes the first output line after the mark as the parsed text. This assumes the papi command
     * prints nothing else before it.
     */
    private static String papi(String name, String text) {
        int mark = mark();
        run("papi parse " + name + " " + text);
        return since(mark).get(0);
    }

    @Test
    void requestTeleportCompletesWithTheResultAndSnapshot() throws Exception {
        YuRandomTeleportApi api = api();
        Player ann = join("Ann", true);
        long before = api.getSuccessfulTeleports();
        TeleportResult result = await(api.requestTeleport(ann, world));
        assertEquals(TeleportStatus.SUCCESS, result.getStatus());
        assertEquals("world", result.getWorldName());
        Location at = ann.getLocation();
        // Comparing the player's position with the result's destination shows that the teleport
        // really took place at the reported spot.
        assertEquals(at.getBlockX(), result.getDestination().getBlockX());
        TeleportSnapshot snapshot = api.getSnapshot(ann.getUniqueId()).get();
        assertEquals(TeleportStatus.SUCCESS, snapshot.getStatus());
        assertEquals(at.getBlockZ(), snapshot.getZ());
        assertEquals(before + 1, api.getSuccessfulTeleports());
        assertFalse(api.isFolia());
    }

    @Test
    void aSecondRequestWhilePendingIsRejectedAndTheFirstGoesOn() throws Exception {
        YuRandomTeleportApi api = api();
        Player ben = join("Ben", false);
        CompletableFuture<TeleportResult> first = api.requestTeleport(ben, world);
        // After two ticks the first request is still in its wait. The second request's future must
        // already be complete, because getNow(null) would otherwise give null and the chained
        // getStatus call would throw.
        ticks(2);
        assertTrue(api.isPending(ben.getUniqueId()));
        assertEquals(TeleportStatus.REJECTED, api.requestTeleport(ben, world).getNow(null).getStatus());
        assertEquals(TeleportStatus.SUCCESS, await(first).getStatus());
        assertFalse(api.isPending(ben.getUniqueId()));
        // Just after a success the remaining cooldown is still close to its full length, which the
        // placeholder test shows as 60 seconds.
        assertTrue(api.getCooldownRemainingMillis(ben.getUniqueId()) > 59000);
    }

    @Test
    void cancelAndFailureAreCounted() throws Exception {
        YuRandomTeleportApi api = api();
        Player cid = join("Cid", false);
        long cancelled = api.getCancelledTeleports();
        long failed = api.getFailedTeleports();
        // With nothing pending, cancelTeleport returns false and counts nothing.
        assertFalse(api.cancelTeleport(cid, null));
        CompletableFuture<TeleportResult> pending = api.requestTeleport(cid, world);
        ticks(2);
        assertTrue(api.cancelTeleport(cid, null));
        assertEquals(TeleportStatus.CANCELLED, await(pending).getStatus());
        // A cancel made through the API with a null reason reaches listeners with the reason API.
        assertTrue(events.contains("Cid API"));
        Player dee = join("Dee", true);
        // world_the_end yields no safe spot. That counts as a failure and not as a cancel, so the
        // totals rise by exactly one each.
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, await(api.requestTeleport(dee, server.getWorld("world_the_end"))).getStatus());
        assertEquals(cancelled + 1, api.getCancelledTeleports());
        assertEquals(failed + 1, api.getFailedTeleports());
    }

    @Test
    void startAndDestinationEventsCanCancel() throws Exception {
        Player eli = join("Eli", true);
        vetoStartOf = "Eli";
        assertEquals(TeleportStatus.CANCELLED, await(api().requestTeleport(eli, world)).getStatus());
        // A vetoed start ends with reason EVENT before any destination is chosen, so no "to world"
        // entry appears.
        assertTrue(events.contains("Eli EVENT"));
        assertFalse(events.contains("Eli to world"));
        vetoStartOf = null;
        vetoDestinationOf = "Eli";
        assertEquals(TeleportStatus.CANCELLED, await(api().requestTeleport(eli, world)).getStatus());
        assertTrue(events.contains("Eli to world"));
        // X is unchanged at 0.5 because the vetoed destination was never reached.
        assertEquals(0.5, eli.getLocation().getX());
        vetoDestinationOf = null;
    }

    @Test
    void placeholdersShowTheApiValues() throws Exception {
        Player fox = join("Fox", false);
        // Before any teleport: status idle, ready true, an empty last_x (hence the two spaces),
        // has_last_location false and cooldown 0.
        assertEquals("idle true  false 0", papi("Fox", "%yurtp_status% %yurtp_ready% %yurtp_last_x% %yurtp_has_last_location% %yurtp_cooldown%"));
        await(api().requestTeleport(fox, world));
        // After a success: cooldown 60 seconds, which the formatted placeholder shows as "1m 0s".
        assertEquals("success false " + fox.getLocation().getBlockX() + " true 60 1m 0s",
                papi("Fox", "%yurtp_status% %yurtp_ready% %yurtp_last_x% %yurtp_has_last_location% %yurtp_cooldown% %yurtp_cooldown_formatted%"));
        assertEquals(String.valueOf(api().getSuccessfulTeleports()), papi("Fox", "%yurtp_total_success%"));

        // With the integration switched off the placeholder is returned untouched. configure("")
        // then restores the defaults for the later tests.
        configure("integrations:\n  placeholderapi:\n    enabled: false\n");
        assertEquals("%yurtp_status%", papi("Fox", "%yurtp_status%"));
        configure("");
        assertEquals("success", papi("Fox", "%yurtp_status%"));
    }
}
