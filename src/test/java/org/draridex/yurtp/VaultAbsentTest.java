/*
 * Boots with neither Vault nor PlaceholderAPI while config enables the economy with a cost of 25,
 * checks the two warnings logged at enable, and shows a player with no money still teleports.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7 without Vault: hints in the log, and teleports stay free. */
class VaultAbsentTest extends PluginTestSupport {

    @BeforeAll
    static void start() throws Exception {
        boot(false, false, NO_UPDATE_CHECK + "economy:\n  enabled: true\ndefault:\n  cost: 25\n");
    }

    @Test
    void withoutVaultTheHintsAreLoggedAndTeleportsAreFree() {
        // since(0) covers the whole log from boot, where the warnings are printed.
        assertTrue(since(0).contains("[WARNING] [YuRandomTeleport] economy.enabled is true but Vault is not installed: teleports stay free."));
        assertTrue(since(0).contains("[WARNING] [YuRandomTeleport] Install Vault and an economy plugin, or set economy.enabled to false."));
        Player alice = join("Alice", false);
        run("as Alice /rtp");
        // Non-op Alice waits out the countdown and lands far out although no cost could be taken.
        ticks(106);
        assertTrue(Math.abs(alice.getLocation().getBlockX()) >= 500);
    }
}
