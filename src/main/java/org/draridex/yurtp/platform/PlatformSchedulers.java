/*
 * Chooses the scheduler implementation: the Bukkit one when the Bukkit class has no
 * getGlobalRegionScheduler method, the Folia one otherwise.
 */
package org.draridex.yurtp.platform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class PlatformSchedulers {
    private PlatformSchedulers() {
    }

    public static PlatformScheduler create(Plugin plugin) {
        try {
            // The presence of this method alone is taken as the sign of Folia.
            Bukkit.class.getMethod("getGlobalRegionScheduler");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return new BukkitPlatformScheduler(plugin);
        }
        try {
            return new FoliaPlatformScheduler(plugin);
        } catch (ReflectiveOperationException | LinkageError error) {
            // Once Folia is detected there is no fallback to the Bukkit scheduler; startup fails
            // with this error.
            throw new IllegalStateException("Folia was detected but its scheduler API could not be initialized", error);
        }
    }
}
