/*
 * Hooks PlaceholderAPI only when that plugin is installed, loading the expansion class by name
 * through this plugin's class loader so that no PlaceholderAPI type appears here. The created
 * expansion is kept in a field so that a later unregister call can remove it; register must run
 * first, or unregister does nothing.
 */
package org.draridex.yurtp.papi;

import org.bukkit.Bukkit;
import org.draridex.yurtp.YuRandomTeleport;

public final class PapiHook {
    private Object expansion;

    public boolean register(YuRandomTeleport plugin) {
        // PlaceholderAPI is absent, so nothing is loaded and the hook reports false.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return false;
        }
        try {
            Class<?> expansionClass = Class.forName(
                    "org.draridex.yurtp.papi.YuRtpPlaceholderExpansion",
                    true,
                    plugin.getClass().getClassLoader()
            );
            expansion = expansionClass.getConstructor(YuRandomTeleport.class).newInstance(plugin);
            Object registered = expansionClass.getMethod("register").invoke(expansion);
            // Any result other than Boolean.TRUE, including null, counts as a failed registration.
            return Boolean.TRUE.equals(registered);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("PlaceholderAPI hook failed: " + exception.getMessage());
            // Cleared so that a later unregister call has nothing to remove after a failed hook.
            expansion = null;
            return false;
        }
    }

    public void unregister() {
        if (expansion != null) {
            try {
                expansion.getClass().getMethod("unregister").invoke(expansion);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        // Reset even when the reflective call throws, so repeated calls do nothing.
        expansion = null;
    }
}
