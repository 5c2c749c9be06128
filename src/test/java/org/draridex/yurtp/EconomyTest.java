/*
 * Boots the plugin with the economy enabled, a default teleport cost of 25 and a cost of 100 for
 * world_nether, then checks refusal, withdrawal and the sender's bypass. It reads the chat lines
 * each player receives and the console's balance replies. Each test joins its own players, so no
 * balance carries from one test to another.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: the teleport cost through the Vault stand-in's economy. */
class EconomyTest extends PluginTestSupport {

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK
                + "economy:\n  enabled: true\ndefault:\n  cost: 25\nworlds:\n  world_nether:\n    cost: 100\n");
    }

    @Test
    void tooLittleMoneyIsRefusedAndSuccessWithdraws() {
        Player alice = join("Alice", false);
        // The mark is taken before the first /rtp, so the refusal at zero balance is the first
        // line Alice is told.
        int mark = mark();
        run("as Alice /rtp");
        run("eco give Alice 30");
        run("as Alice /rtp");
        // Alice is not op, so she goes through the countdown; TeleportTest shows 105 ticks are
        // enough for a non-op teleport to finish.
        ticks(106);
        run("balance Alice");
        List<String> told = sentTo("Alice", mark);
        assertEquals("[YuRTP] Alice can't pay the teleport cost of 25.00.", told.get(0));
        // 30 given minus the cost of 25 leaves 5.00. The countdown lines come before the payment
        // line, so it is checked as the last line told.
        assertEquals("[YuRTP] 25.00 was paid for the teleport. Balance: 5.00", told.get(told.size() - 1));
        // The balance command prints the raw double, hence 5.0 rather than the formatted 5.00.
        assertTrue(since(mark).contains("Alice has 5.0"));
        assertTrue(Math.abs(alice.getLocation().getBlockX()) >= 500);
    }

    @Test
    void aWorldsOwnCostApplies() {
        join("Cora", false);
        run("eco give Cora 30");
        int mark = mark();
        // 30 would cover the default cost of 25 but not the nether's 100, so the refusal shows
        // that the world's own cost replaced the default.
        run("as Cora /rtp world_nether");
        assertEquals(List.of("[YuRTP] Cora can't pay the teleport cost of 100.00."), sentTo("Cora", mark));
    }

    /** The bypass is the sender's: an op pays nothing, nor does a player the console sends. */
    @Test
    void theSendersBypassSkipsTheCost() {
        Player olga = join("Olga", true);
        Player bob = join("Bob", false);
        int mark = mark();
        run("as Olga /rtp");
        // Bob is not op, but the console sends this teleport, so the console's bypass applies.
        run("rtp Bob");
        ticks(106);
        run("balance Olga");
        run("balance Bob");
        assertTrue(Math.abs(olga.getLocation().getBlockX()) >= 500);
        assertTrue(Math.abs(bob.getLocation().getBlockX()) >= 500);
        // Neither player was ever given money, so a balance of 0.0 after both landed far out means
        // no cost was taken.
        assertTrue(since(mark).containsAll(List.of("Olga has 0.0", "Bob has 0.0")));
    }
}
