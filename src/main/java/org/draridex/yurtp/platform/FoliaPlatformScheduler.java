/*
 * Implements PlatformScheduler for Folia entirely by reflection. The constructor resolves the
 * global, region and entity scheduler methods once, matching each by name and parameter count.
 * Each run method then invokes these stored methods with this plugin. Only delayed and repeating
 * entity tasks return a handle that can cancel them; the other calls return TaskHandle.NONE.
 * Reflective failures in the run methods are rethrown as IllegalStateException.
 */
package org.draridex.yurtp.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class FoliaPlatformScheduler implements PlatformScheduler {
    private final Plugin plugin;
    private final Object globalScheduler;
    private final Object regionScheduler;
    private final Method globalExecute;
    private final Method globalCancelTasks;
    private final Method regionExecute;
    private final Method entityGetScheduler;
    private final Method entityExecute;
    private final Method entityRunDelayed;
    private final Method entityRunAtFixedRate;
    private final Method ownsEntity;

    public FoliaPlatformScheduler(Plugin plugin) throws ReflectiveOperationException {
        this.plugin = plugin;
        Method getGlobal = Bukkit.class.getMethod("getGlobalRegionScheduler");
        Method getRegion = Bukkit.class.getMethod("getRegionScheduler");
        this.globalScheduler = getGlobal.invoke(null);
        this.regionScheduler = getRegion.invoke(null);
        // The match uses only the name and argument count, not the parameter types.
        this.globalExecute = find(globalScheduler.getClass(), "execute", 2);
        this.globalCancelTasks = find(globalScheduler.getClass(), "cancelTasks", 1);
        this.regionExecute = find(regionScheduler.getClass(), "execute", 5);
        this.entityGetScheduler = Player.class.getMethod("getScheduler");
        // A player's scheduler gives the concrete entity scheduler class. With nobody online, the
        // class loaded by name is used instead.
        Object schedulerProbe = null;
        for (Player online : Bukkit.getOnlinePlayers()) {
            schedulerProbe = entityGetScheduler.invoke(online);
            break;
        }
        Class<?> entitySchedulerType = schedulerProbe != null
                ? schedulerProbe.getClass()
                : Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
        this.entityExecute = find(entitySchedulerType, "execute", 4);
        this.entityRunDelayed = find(entitySchedulerType, "runDelayed", 4);
        this.entityRunAtFixedRate = find(entitySchedulerType, "runAtFixedRate", 5);
        this.ownsEntity = Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
    }

    @Override
    public boolean isFolia() {
        return true;
    }

    @Override
    public boolean ownsEntity(Player player) {
        try {
            // Any result other than Boolean.TRUE means the current region does not own the player.
            return Boolean.TRUE.equals(ownsEntity.invoke(null, player));
        } catch (ReflectiveOperationException exception) {
            throw fail(exception);
        }
    }

    @Override
    public TaskHandle runGlobal(Runnable task) {
        try {
            globalExecute.invoke(globalScheduler, plugin, task);
            return TaskHandle.NONE;
        } catch (ReflectiveOperationException exception) {
            throw fail(exception);
        }
    }

    @Override
    public TaskHandle runEntity(Player player, Runnable task) {
        try {
            Object scheduler = entityGetScheduler.invoke(player);
            // The arguments are the plugin, the task, a no-op callback for when the entity is
            // retired, and a delay of 1 tick. The result is discarded, so the task cannot be
            // cancelled.
            entityExecute.invoke(scheduler, plugin, task, (Runnable) () -> {
            }, 1L);
            return TaskHandle.NONE;
        } catch (ReflectiveOperationException exception) {
            throw fail(exception);
        }
    }

    @Override
    public TaskHandle runEntityLater(Player player, Runnable task, long delayTicks) {
        // A delay of 0 or less becomes 1 tick. Passing a period of 0 makes scheduleEntity choose a
        // one-shot run.
        return scheduleEntity(player, task, Math.max(1L, delayTicks), 0L);
    }

    @Override
    public TaskHandle runEntityTimer(Player player, Runnable task, long delayTicks, long periodTicks) {
        // Both values are clamped to at least 1, so a timer always takes the fixed-rate branch.
        return scheduleEntity(player, task, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    @Override
    public TaskHandle runRegion(Location location, Runnable task) {
        World world = location.getWorld();
        // With no world there is no region, so the task is dropped rather than run.
        if (world == null) {
            return TaskHandle.NONE;
        }
        try {
            // The arithmetic shift turns block coordinates into chunk coordinates with flooring,
            // so block x -17 becomes chunk -2 and block x 17 becomes chunk 1.
            regionExecute.invoke(regionScheduler, plugin, world, location.getBlockX() >> 4, location.getBlockZ() >> 4, task);
            return TaskHandle.NONE;
        } catch (ReflectiveOperationException exception) {
            throw fail(exception);
        }
    }

    @Override
    public void cancelAll() {
        try {
            // Only the global scheduler's tasks for this plugin are cancelled here, and any
            // failure is swallowed.
            globalCancelTasks.invoke(globalScheduler, plugin);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private TaskHandle scheduleEntity(Player player, Runnable runnable, long delay, long period) {
        try {
            Object scheduler = entityGetScheduler.invoke(player);
            // Folia's entity scheduler passes the scheduled task to its callback; this adapter
            // drops it and runs the plain Runnable.
            Consumer<Object> consumer = ignored -> runnable.run();
            Object task;
            if (period > 0L) {
                task = entityRunAtFixedRate.invoke(scheduler, plugin, consumer, (Runnable) () -> {
                }, delay, period);
            } else {
                task = entityRunDelayed.invoke(scheduler, plugin, consumer, (Runnable) () -> {
                }, delay);
            }
            return wrap(task);
        } catch (ReflectiveOperationException exception) {
            throw fail(exception);
        }
    }

    private TaskHandle wrap(Object task) {
        if (task == null) {
            return TaskHandle.NONE;
        }
        return () -> {
            try {
                // The no-argument cancel method is looked up on the returned task object at each
                // cancel, and errors are ignored.
                find(task.getClass(), "cancel", 0).invoke(task);
            } catch (ReflectiveOperationException ignored) {
            }
        };
    }

    /**
     * Returns the first public method, inherited ones included, with the given name and parameter
     * count. Class.getMethods has no set order, so two overloads with the same count could resolve
     * to either one.
     */
    private static Method find(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameters) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + parameters);
    }

    /**
     * Keeps the reflective exception as the cause so the real error stays in the stack trace.
     */
    private IllegalStateException fail(Exception cause) {
        return new IllegalStateException("Folia scheduler invocation failed", cause);
    }
}
