/*
 * Chooses a command sender's language. A Player's own locale, found once by reflection, is used
 * when possible. The caller's fallback is returned when the resolver is disabled, the method is
 * unavailable, the sender is not a player, the call throws, or LocaleId.normalize returns null.
 */
package org.draridex.yurtp.i18n;

import java.lang.reflect.Method;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PlayerLocaleResolver {

    private final boolean enabled;
    private final Method getLocaleMethod;

    public PlayerLocaleResolver(boolean enabled) {
        this.enabled = enabled;
        this.getLocaleMethod = findLocaleMethod();
    }

    public String resolve(CommandSender sender, String fallback) {
        if (!enabled || getLocaleMethod == null || !(sender instanceof Player)) {
            return fallback;
        }
        try {
            Object value = getLocaleMethod.invoke(sender);
            String locale = LocaleId.normalize(value == null ? null : value.toString());
            return locale == null ? fallback : locale;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    private Method findLocaleMethod() {
        try {
            // The method is looked up by reflection so the class still loads when Player has no
            // getLocale. In that case it is null, and resolve always returns the fallback.
            return Player.class.getMethod("getLocale");
        } catch (NoSuchMethodException | RuntimeException ignored) {
            return null;
        }
    }
}
