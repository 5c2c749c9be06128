/*
 * Boots with on-teleport, on-success and on-fail command lists whose placeholders are echoed by
 * the server's say command, and reapplies that config before each test, so a test's own config
 * change does not carry over. Each test joins fresh players: non-op players go through a
 * five-second countdown, ops skip it. Results are read from chat lines, positions, floor blocks
 * and the API's cooldown.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

/** Jobs 2 to 6: teleporting oneself, into a named world, another player, cooldown, world rules. */
class TeleportTest extends PluginTestSupport {
    /**
     * The on-success entry starts with a slash yet still runs as say, so a leading slash is
     * accepted.
     */
    private static final String COMMANDS = "commands:\n"
            + "  on-teleport: ['say start {player} {world} {sender}']\n"
            + "  on-success: ['/say landed {player} {x} {z}']\n"
            + "  on-fail: ['say failed {player} {reason}']\n";

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK + COMMANDS);
    }

    @BeforeEach
    void defaults() throws Exception {
        // configure also prepends the update-check switch, keeping the tests off the network.
        configure(COMMANDS);
    }

    /**
     * The block under the player's feet.
     */
    private static Material floor(Player player) {
        Location at = player.getLocation();
        return ((StandInWorld) at.getWorld()).typeAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
    }

    /**
     * Both X and Z must lie 500 to 2000 blocks from the origin.
     */
    private static void assertInRadius(Location at) {
        assertTrue(Math.abs(at.getBlockX()) >= 500 && Math.abs(at.getBlockX()) <= 2000, at.toString());
        assertTrue(Math.abs(at.getBlockZ()) >= 500 && Math.abs(at.getBlockZ()) <= 2000, at.toString());
    }

    @Test
    void rtpCountsDownThenMovesToASafeSpotAndStartsTheCooldown() {
        Player alice = join("Alice", false);
        int mark = mark();
        run("as Alice /rtp");
        assertEquals(List.of("[YuRTP] Looking for a safe place..."), sentTo("Alice", mark));
        // After 99 ticks Alice is still at the block centre she joined at; 6 more ticks finish the
        // teleport.
        ticks(99);
        assertEquals(0.5, alice.getLocation().getX());
        ticks(6);
        Location at = alice.getLocation();
        assertInRadius(at);
        assertTrue(floor(alice).isSolid());
        List<String> printed = since(mark);
        // One countdown line per second from 5 down to 1, then the arrival with the block
        // coordinates.
        assertEquals(List.of("[YuRTP] Looking for a safe place...",
                "[YuRTP] Teleporting in 5... don't move.", "[YuRTP] Teleporting in 4... don't move.",
                "[YuRTP] Teleporting in 3... don't move.", "[YuRTP] Teleporting in 2... don't move.",
                "[YuRTP] Teleporting in 1... don't move.",
                "[YuRTP] Alice was teleported to X: " + at.getBlockX() + ", Z: " + at.getBlockZ() + " in world."),
                sentTo("Alice", mark));
        assertTrue(printed.contains("[sound to Alice] ENTITY_PLAYER_LEVELUP"));
        // {sender} is Alice, since she ran the command herself.
        assertTrue(printed.contains("[Server] start Alice world Alice"));
        assertTrue(printed.contains("[Server] landed Alice " + at.getBlockX() + " " + at.getBlockZ()));
        // A 60-second cooldown has only just started, so more than 59000 ms remain.
        assertTrue(api().getCooldownRemainingMillis(alice.getUniqueId()) > 59000);
    }

    @Test
    void bypassWaitTeleportsAtOnce() {
        Player olga = join("Olga", true);
        run("as Olga /rtp");
        // Op Olga skips the countdown, so 5 ticks are enough.
        ticks(5);
        assertInRadius(olga.getLocation());
    }

    @Test
    void namedWorldsNetherLandsUnderTheRoofOnAFloor() {
        Player nina = join("Nina", true);
        run("as Nina /rtp world_nether");
        ticks(5);
        Location at = nina.getLocation();
        assertEquals("world_nether", at.getWorld().getName());
        // Below 120 means under the nether's roof; the loop then requires air in the 3 by 3 blocks
        // around the feet.
        assertTrue(at.getBlockY() < 120, at.toString());
        StandInWorld nether = (StandInWorld) at.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                assertEquals(Material.AIR, nether.typeAt(at.getBlockX() + dx, at.getBlockY(), at.getBlockZ() + dz));
            }
        }
        assertEquals(Material.NETHERRACK, floor(nina));
    }

    @Test
    void namedWorldsUnknownAndTheEndsVoidFail() {
        Player eve = join("Eve", true);
        int mark = mark();
        run("as Eve /rtp nowhere");
        // The end has no ground near the origin, so the search fails, the on-fail command gets
        // no_safe_location and Eve stays in world.
        run("as Eve /rtp world_the_end");
        ticks(5);
        assertEquals(List.of("[YuRTP] There is no world with that name.", "[YuRTP] Looking for a safe place...",
                "[YuRTP] No safe place was found. Please try again."), sentTo("Eve", mark));
        assertTrue(since(mark).contains("[Server] failed Eve no_safe_location"));
        assertEquals("world", eve.getWorld().getName());

        Player fay = join("Fay", false);
        run("as Fay /rtp world_the_end");
        ticks(110);
        // A failed teleport does not start the cooldown, even after Fay's full countdown.
        assertEquals(0L, api().getCooldownRemainingMillis(fay.getUniqueId()));
    }

    @Test
    void othersAreTeleportedByTheConsoleAndNeedThePermission() {
        Player bob = join("Bob", false);
        join("Carl", false);
        int mark = mark();
        // Carl, not op, may not teleport another player.
        run("as Carl /rtp Bob");
        assertEquals(List.of("[YuRTP] You don't have permission to do that."), sentTo("Carl", mark));
        run("rtp Bob world");
        ticks(105);
        Location at = bob.getLocation();
        assertInRadius(at);
        String told = "[YuRTP] Bob was teleported to X: " + at.getBlockX() + ", Z: " + at.getBlockZ() + " in world.";
        assertTrue(sentTo("Bob", mark).contains(told));
        // The console's own copy keeps the colour code before the number, while Bob's line is
        // compared without colours.
        assertTrue(String.join("\n", since(mark)).contains("Bob was teleported to X: §e" + at.getBlockX()));
    }

    @Test
    void cooldownRefusesWithTheSecondsLeftRoundedUp() {
        Player dan = join("Dan", false);
        // The cooldown map holds the start time: 500 ms ago leaves 59.5 s of 60, rounded up to 60.
        plugin.getCooldowns().put(dan.getUniqueId(), System.currentTimeMillis() - 500);
        int mark = mark();
        run("as Dan /rtp");
        assertEquals(List.of("[YuRTP] Dan can teleport again in 60 seconds."), sentTo("Dan", mark));

        Player oscar = join("Oscar", true);
        // Op Oscar passes despite a cooldown started just now.
        plugin.getCooldowns().put(oscar.getUniqueId(), System.currentTimeMillis());
        run("as Oscar /rtp");
        ticks(5);
        assertInRadius(oscar.getLocation());
    }

    @Test
    void worldRulesWhitelistWinsOverBlacklist() throws Exception {
        join("Wes", true);
        // A blacklisted world gives the disabled text.
        configure("world-blacklist: [world_nether]\n");
        int mark = mark();
        run("as Wes /rtp world_nether");
        // With a whitelist set, world_nether is not listed and gets the not-allowed text; world is
        // on both lists and the whitelist wins, so its teleport starts.
        configure("world-whitelist: [world]\nworld-blacklist: [world]\n");
        run("as Wes /rtp world_nether");
        run("as Wes /rtp world");
        assertEquals(List.of("[YuRTP] Random teleport is disabled in that world.",
                "[YuRTP] Random teleport is not allowed in that world.", "[YuRTP] Looking for a safe place..."),
                sentTo("Wes", mark));
        assertFalse(since(mark).contains("Missing message"));
    }
}
