/*
 * Sends every kind of task to Bukkit's main-thread scheduler and ignores the player or location a
 * call names. Each scheduling call returns a handle whose cancel stops the underlying Bukkit task,
 * and cancelAll stops everything this plugin has queued at once.
 */
package org.draridex.yurtp.platform;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bukkit and Paper have one main thread that owns every entity and region, so each kind of task
 * goes to the main-thread scheduler.
 */
public final class BukkitPlatformScheduler implements PlatformScheduler {
    private final Plugin plugin;

    public BukkitPlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isFolia() {
        return false;
    }

    @Override
    public boolean ownsEntity(Player player) {
        // On this platform ownership depends only on the thread. Any player may be touched on the
        // main thread, and no player may be touched from any other thread.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle runGlobal(Runnable task) {
        return wrap(Bukkit.getScheduler().runTask(plugin, task));
    }

    @Override
    public TaskHandle runEntity(Player player, Runnable task) {
        // The player is ignored. The task runs on a later tick of the main thread, exactly as
        // runGlobal does.
        return runGlobal(task);
    }

    @Override
    public TaskHandle runEntityLater(Player player, Runnable task, long delayTicks) {
        return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    @Override
    public TaskHandle runEntityTimer(Player player, Runnable task, long delayTicks, long periodTicks) {
        return wrap(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    @Override
    public TaskHandle runRegion(Location location, Runnable task) {
        return runGlobal(task);
    }

    @Override
    public void cancelAll() {
        // Covers delayed and repeating tasks alike, including timers started through
        // runEntityTimer that would otherwise keep firing.
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    private static TaskHandle wrap(BukkitTask task) {
        // TaskHandle must be a functional interface for this method reference to compile. Its
        // single method simply calls BukkitTask.cancel.
        return task::cancel;
    }
}
