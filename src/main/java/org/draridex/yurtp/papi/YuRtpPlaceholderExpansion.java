/*
 * Answers PlaceholderAPI requests under the "yurtp" identifier, reading all data through the
 * plugin's API object. Server-wide keys (version, platform, language, teleport totals) are
 * resolved first and need no player. Every other key is per player, looked up by UUID against the
 * current cooldown and the last teleport snapshot.
 */
package org.draridex.yurtp.papi;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yurtp.YuRandomTeleport;
import org.draridex.yurtp.api.TeleportSnapshot;
import org.draridex.yurtp.api.YuRandomTeleportApi;

public final class YuRtpPlaceholderExpansion extends PlaceholderExpansion {
    private final YuRandomTeleport plugin;
    private final YuRandomTeleportApi api;

    public YuRtpPlaceholderExpansion(YuRandomTeleport plugin) {
        this.plugin = plugin;
        this.api = plugin.getApi();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "yurtp";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Orinwell";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Keys match case-insensitively, so "TOTAL_SUCCESS" gives the same result as
        // "total_success".
        String key = params.toLowerCase(Locale.ROOT);
        switch (key) {
            case "version":
                return getVersion();
            case "platform":
                return api.isFolia() ? "folia" : "bukkit";
            case "default_language":
                return plugin.getMessageManager().getDefaultLocale();
            case "total_success":
                return String.valueOf(api.getSuccessfulTeleports());
            case "total_failed":
                return String.valueOf(api.getFailedTeleports());
            case "total_cancelled":
                return String.valueOf(api.getCancelledTeleports());
            default:
                break;
        }

        // With no player, every non-global key returns an empty string, even one that matches no
        // case below.
        if (player == null) {
            return "";
        }
        UUID id = player.getUniqueId();
        // The cooldown and the snapshot are fetched once per request, even for keys that use
        // neither.
        long cooldown = api.getCooldownRemainingMillis(id);
        Optional<TeleportSnapshot> snapshot = api.getSnapshot(id);
        switch (key) {
            case "cooldown_ms":
                return String.valueOf(cooldown);
            case "cooldown":
            case "cooldown_seconds":
                // Rounds up to whole seconds: 1001 ms gives 2, 1000 ms gives 1, and 0 gives 0.
                return String.valueOf((cooldown + 999L) / 1000L);
            case "cooldown_formatted":
                return formatDuration(cooldown);
            case "ready":
                // Ready needs both a zero cooldown and no pending teleport; a pending player with
                // no cooldown reads "false".
                return yesNo(cooldown == 0L && !api.isPending(id));
            case "pending":
                return yesNo(api.isPending(id));
            case "status":
                // Without a snapshot the status reads "idle"; otherwise it is the lower-cased enum
                // name.
                return snapshot.map(value -> value.getStatus().name().toLowerCase(Locale.ROOT)).orElse("idle");
            case "last_world":
                return snapshot.map(TeleportSnapshot::getWorld).orElse("");
            case "last_x":
                return snapshot.map(value -> String.valueOf(value.getX())).orElse("");
            case "last_y":
                return snapshot.map(value -> String.valueOf(value.getY())).orElse("");
            case "last_z":
                return snapshot.map(value -> String.valueOf(value.getZ())).orElse("");
            case "last_updated":
                return snapshot.map(value -> String.valueOf(value.getUpdatedAt())).orElse("0");
            case "has_last_location":
                // A snapshot counts as a last location only when its world is non-null.
                return yesNo(snapshot.isPresent() && snapshot.get().getWorld() != null);
            default:
                // Null marks the key as unknown to PlaceholderAPI.
                return null;
        }
    }

    private String yesNo(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Rounds up to whole seconds, then splits them into minutes and seconds. For example, 61001 ms
     * becomes 62 s and gives "1m 2s", while 59000 ms gives "59s". There is no hour unit, so
     * 3600000 ms gives "60m 0s".
     */
    private String formatDuration(long millis) {
        long seconds = (millis + 999L) / 1000L;
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return minutes > 0L ? minutes + "m " + remainder + "s" : remainder + "s";
    }
}
