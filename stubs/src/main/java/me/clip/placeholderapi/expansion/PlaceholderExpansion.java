// Stand-in for PlaceholderAPI's PlaceholderExpansion: register and unregister keep the stand-in
// PlaceholderAPI plugin's registry by identifier.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import org.bukkit.OfflinePlayer;

import standin.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False without PlaceholderAPI or when the identifier is taken. */
    public boolean register() {
        PlaceholderApiPlugin api = PlaceholderApiPlugin.get();
        return api != null && api.getExpansions().putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        PlaceholderApiPlugin api = PlaceholderApiPlugin.get();
        return api != null && api.getExpansions().remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
