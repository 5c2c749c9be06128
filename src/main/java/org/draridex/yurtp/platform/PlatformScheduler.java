/*
 * Abstracts task scheduling so callers run work globally, on a player's own thread context, or at
 * a location's region, without knowing the server type. Every run method returns a TaskHandle,
 * which may be the no-op NONE.
 */
package org.draridex.yurtp.platform;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface PlatformScheduler {
    boolean isFolia();

    /**
     * Reports whether the calling thread may touch the player right now.
     */
    boolean ownsEntity(Player player);

    TaskHandle runGlobal(Runnable task);

    TaskHandle runEntity(Player player, Runnable task);

    TaskHandle runEntityLater(Player player, Runnable task, long delayTicks);

    TaskHandle runEntityTimer(Player player, Runnable task, long delayTicks, long periodTicks);

    TaskHandle runRegion(Location location, Runnable task);

    void cancelAll();
}
