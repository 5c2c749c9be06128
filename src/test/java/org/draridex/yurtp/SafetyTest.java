/*
 * Each test sets the world's radii and safety rules through configure, then asks the API to
 * teleport op Sam and ticks until the future completes. With max-attempts 1 and radius 0, a single
 * candidate is judged, so each status reflects the blocks placed at and around 0,0. Some tests
 * place blocks after arrival and tick, so the check after arrival moves Sam. The AfterEach puts
 * back the three blocks any test changes.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.TeleportStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

/**
 * Job 12: the destination rules. With radius 0 the only column tried is 0,0, where the terrain
 * has grass at y 70, so the spot is at y 71 unless a placed block or a setting refuses it.
 */
class SafetyTest extends PluginTestSupport {
    private static Player sam;
    private static StandInWorld world;

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK);
        // Sam is op, so his teleports skip the countdown and finish within a few ticks.
        sam = join("Sam", true);
        world = server.world("world");
    }

    @AfterEach
    void restoreTerrain() {
        // Restores the floor at 0,0, its neighbour at x 1 used for lava, and the block above the
        // head.
        world.setType(0, 70, 0, Material.GRASS_BLOCK);
        world.setType(1, 70, 0, Material.GRASS_BLOCK);
        world.setType(0, 76, 0, Material.AIR);
    }

    /** Teleports Sam within the given radii of 0,0 under these world safety settings. */
    private static TeleportResult land(int min, int max, String safety) throws Exception {
        // The settings are built as indented YAML, so each safety line passed in needs six spaces
        // to sit under safety.
        configure("worlds:\n  world:\n    radius:\n      min: " + min + "\n      max: " + max
                + "\n    safety:\n      max-attempts: 1\n" + safety);
        return await(api().requestTeleport(sam, world));
    }

    private static TeleportStatus landAtSpawn(String safety) throws Exception {
        TeleportResult result = land(0, 0, safety);
        if (result.isSuccess()) {
            // Only a success has a destination; 71 is the air block just above the grass at 70.
            assertEquals(71, result.getDestination().getBlockY());
        }
        return result.getStatus();
    }

    @Test
    void plainGroundIsSafe() throws Exception {
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn(""));
        assertEquals(71, sam.getLocation().getBlockY());
    }

    @Test
    void waterAndLavaOnlyWhenAllowed() throws Exception {
        world.setType(0, 70, 0, Material.WATER);
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn(""));
        // Water as the floor refuses the spot unless allow-water is set.
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      allow-water: true\n"));
        world.setType(0, 70, 0, Material.GRASS_BLOCK);
        // Lava beside the floor column, at x 1, also refuses the spot, so neighbouring blocks are
        // checked too.
        world.setType(1, 70, 0, Material.LAVA);
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn(""));
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      allow-lava: true\n"));
    }

    @Test
    void dangerousAndNonFullFloorsAreRefused() throws Exception {
        world.setType(0, 70, 0, Material.MAGMA_BLOCK);
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn(""));
        // A slab is not a full block and is refused as a floor.
        world.setType(0, 70, 0, Material.OAK_SLAB);
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn(""));
    }

    @Test
    void allowedAndBlockedMaterialPatterns() throws Exception {
        world.setType(0, 70, 0, Material.OAK_LOG);
        // Patterns use * as a wildcard and match regardless of case, so '*_log' matches OAK_LOG.
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      allowed-materials: ['*_log']\n"));
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      allowed-materials: [OAK*]\n"));
        // A list of allowed materials that leaves out the floor's material refuses it.
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn("      allowed-materials: [GRASS_BLOCK]\n"));
        world.setType(0, 70, 0, Material.GRASS_BLOCK);
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn("      blocked-materials: [GRASS_BLOCK]\n"));
        // '*RASS*' matches GRASS_BLOCK, so the grass floor is blocked.
        assertEquals(TeleportStatus.NO_SAFE_LOCATION, landAtSpawn("      blocked-materials: ['*RASS*']\n"));
        // None of these patterns matches GRASS_BLOCK, so the grass floor stays allowed.
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      blocked-materials: [DIRT, 'STONE*', '*_LOG']\n"));
    }

    /** A block 5 above the head leaves too little air for 8 but enough for 3; the check after arrival tells. */
    @Test
    void minAirAboveCountsFromAboveTheHead() throws Exception {
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn(""));
        // Sam's head is at 72, so stone at 76 leaves 73, 74 and 75 free: three blocks of air, too
        // few under the default, so he is moved on top of the stone to 77.
        world.setType(0, 76, 0, Material.STONE);
        // Two ticks let the check after arrival run.
        ticks(2);
        assertEquals(77, sam.getLocation().getBlockY());
        world.setType(0, 76, 0, Material.AIR);
        // With min-air-above 3 the same three free blocks suffice, so he stays at 71.
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn("      min-air-above: 3\n"));
        world.setType(0, 76, 0, Material.STONE);
        ticks(2);
        assertEquals(71, sam.getLocation().getBlockY());
    }

    @Test
    void radiiInReverseOrderAreSwapped() throws Exception {
        // Min 2 and max 0 are taken as 0 to 2, so every candidate lies within 2 blocks of the
        // origin on both axes.
        TeleportResult result = land(2, 0, "      max-attempts: 32\n");
        assertEquals(TeleportStatus.SUCCESS, result.getStatus());
        assertTrue(Math.abs(result.getDestination().getBlockX()) <= 2 && Math.abs(result.getDestination().getBlockZ()) <= 2);
    }

    @Test
    void aPlayerInsideBlocksAfterArrivalIsMovedToTheNearestSafeSpot() throws Exception {
        assertEquals(TeleportStatus.SUCCESS, landAtSpawn(""));
        // Stone fills both the feet and head blocks; the nearest safe spot is 73, standing on the
        // stone at 72.
        world.setType(0, 71, 0, Material.STONE);
        world.setType(0, 72, 0, Material.STONE);
        ticks(2);
        // The location is read before the stone is removed, so the assertion sees where the check
        // put Sam.
        Location at = sam.getLocation();
        world.setType(0, 71, 0, Material.AIR);
        world.setType(0, 72, 0, Material.AIR);
        assertEquals(73, at.getBlockY(), at.toString());
    }
}
