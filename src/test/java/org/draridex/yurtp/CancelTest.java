/*
 * Checks which player actions end a pending /rtp during its five-step countdown, and what the
 * player is told when that happens. Listeners record each cancel reason and each completion status
 * in one shared list. The cancelBy helper starts a teleport, performs an action 30 ticks into the
 * wait, runs past the point where the teleport would have happened, and returns the output printed
 * after the action.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.draridex.yurtp.api.event.RandomTeleportCancelEvent;
import org.draridex.yurtp.api.event.RandomTeleportCompleteEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: what ends a pending teleport during the countdown. */
class CancelTest extends PluginTestSupport {
    /**
     * Holds "<name> <reason>" for cancels and "<name> <status>" for completions. It is never
     * cleared, so each case uses a unique player name.
     */
    private static final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK);
        listen(new Listener() {
            @EventHandler
            public void onCancel(RandomTeleportCancelEvent event) {
                events.add(event.getPlayer().getName() + " " + event.getReason());
            }

            @EventHandler
            public void onComplete(RandomTeleportCompleteEvent event) {
                events.add(event.getPlayer().getName() + " " + event.getResult().getStatus());
            }
        });
    }

    /** Starts a teleport for a new player, does the action during the countdown, waits it out. */
    private static List<String> cancelBy(String name, String action, String reason) {
        Player player = join(name, false);
        run("as " + name + " /rtp");
        // Thirty ticks puts the action inside the countdown. The countdown prints 5 down to 1, so
        // it lasts about 100 ticks.
        ticks(30);
        int mark = mark();
        run(action.replace("%s", name));
        ticks(100);
        // Teleports in these tests land at an |X| of at least 500, so an X within 2 of the start
        // means the player was not moved.
        assertTrue(Math.abs(player.getLocation().getX()) < 2, "no teleport");
        // A cancelled teleport must not start the cooldown.
        assertEquals(0L, api().getCooldownRemainingMillis(player.getUniqueId()));
        assertTrue(events.contains(name + " " + reason), events.toString());
        assertTrue(events.contains(name + " CANCELLED"), events.toString());
        return since(mark);
    }

    private static void assertToldAndBuzzed(String name, List<String> printed) {
        assertTrue(printed.contains("[to " + name + "] [YuRTP] Teleport cancelled."), printed.toString());
        assertTrue(printed.contains("[sound to " + name + "] BLOCK_NOTE_BLOCK_BASS"));
        // No "Teleporting in" line after the action means the countdown task was stopped, not only
        // the teleport.
        assertFalse(printed.toString().contains("Teleporting in"), "the countdown stops");
    }

    @Test
    void movingToAnotherBlockCancelsButTurningDoesNot() {
        Player still = join("Still", false);
        run("as Still /rtp");
        // The shift is small enough to stay within the same block, so it does not count as
        // movement.
        run("move Still 0.3 0 0.3");
        ticks(105);
        assertTrue(Math.abs(still.getLocation().getBlockX()) >= 500);
        assertToldAndBuzzed("Mover", cancelBy("Mover", "move %s 1 0 0", "MOVEMENT"));
    }

    @Test
    void damageInteractionChatAndCommandsCancel() {
        assertToldAndBuzzed("Hurt", cancelBy("Hurt", "damage %s 2", "DAMAGE"));
        assertToldAndBuzzed("Clicker", cancelBy("Clicker", "interact %s", "INTERACTION"));
        assertToldAndBuzzed("Talker", cancelBy("Talker", "as %s hello", "CHAT"));
        assertToldAndBuzzed("Typer", cancelBy("Typer", "as %s /rtp help", "COMMAND"));
    }

    @Test
    void aCancelledWaitDoesNotCarryOutTheNextRequest() {
        Player player = join("Again", false);
        run("as Again /rtp world_nether");
        ticks(30);
        run("move Again 1 0 0");
        // Example: the first request started at tick 0 and would have fired near tick 100, which
        // is 70 ticks after the mark. At 75 ticks the player must still be in place, and only the
        // second request teleports them, about 100 ticks after the mark.
        run("as Again /rtp world");
        int mark = mark();
        ticks(75);
        assertEquals("world", player.getWorld().getName());
        assertTrue(Math.abs(player.getLocation().getX()) < 2, "the first wait does nothing");
        ticks(30);
        assertEquals("world", player.getWorld().getName());
        assertTrue(Math.abs(player.getLocation().getBlockX()) >= 500);
        List<String> countdown = new ArrayList<>();
        for (String message : sentTo("Again", mark)) {
            if (message.startsWith("[YuRTP] Teleporting in ")) {
                // "[YuRTP] Teleporting in " is 23 characters long, so index 23 holds the countdown
                // digit.
                countdown.add(message.substring(23, 24));
            }
        }
        // Exactly one run of 5 to 1 shows that the cancelled first countdown printed nothing after
        // the mark.
        assertEquals(List.of("5", "4", "3", "2", "1"), countdown);
    }

    @Test
    void quittingCancelsSilently() {
        List<String> printed = cancelBy("Leaver", "quit %s", "DISCONNECT");
        // A quit cancels with reason DISCONNECT but sends nothing to the leaving player.
        assertFalse(printed.toString().contains("[to Leaver]"), printed.toString());
    }

    @Test
    void cancelOnMoveOffKeepsTheTeleport() throws Exception {
        // With cancel-on-move off, a three-block walk keeps the teleport. configure("") restores
        // the defaults afterwards.
        configure("teleport:\n  cancel-on-move: false\n");
        Player walker = join("Walker", false);
        run("as Walker /rtp");
        run("move Walker 3 0 0");
        ticks(105);
        assertTrue(Math.abs(walker.getLocation().getBlockX()) >= 500);
        configure("");
    }
}
