/*
 * Public API entry point that routes teleport requests through RtpCommand on the player's entity
 * scheduler and reports state from TeleportStateStore. A request is refused at once if either the
 * plugin or the store already sees the player as busy. Otherwise a waiter is registered before the
 * task is scheduled, so a completion raised by the command reaches it. After the command runs,
 * rejectIfUnstarted resolves the future as REJECTED when no teleport got under way.
 */
package org.draridex.yurtp.service;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.draridex.yurtp.YuRandomTeleport;
import org.draridex.yurtp.api.TeleportCancelReason;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.TeleportSnapshot;
import org.draridex.yurtp.api.TeleportStatus;
import org.draridex.yurtp.api.YuRandomTeleportApi;
import org.draridex.yurtp.commands.RtpCommand;

public final class YuRandomTeleportApiImpl implements YuRandomTeleportApi {
    private final YuRandomTeleport plugin;
    private final RtpCommand command;
    private final TeleportStateStore states;

    public YuRandomTeleportApiImpl(YuRandomTeleport plugin, RtpCommand command, TeleportStateStore states) {
        this.plugin = plugin;
        this.command = command;
        this.states = states;
    }

    @Override
    public CompletableFuture<TeleportResult> requestTeleport(Player player, World world) {
        // Missing arguments throw at once instead of giving a failed future.
        if (player == null || world == null) throw new IllegalArgumentException("player and world are required");
        if (plugin.isPendingTeleport(player.getUniqueId()) || states.isActive(player.getUniqueId()))
            return CompletableFuture.completedFuture(new TeleportResult(player.getUniqueId(), TeleportStatus.REJECTED,
                    world.getName(), null, System.currentTimeMillis()));
        // The waiter must exist before the task is scheduled, because the command may call
        // complete on the store, which only reaches a waiter already registered.
        CompletableFuture<TeleportResult> future = states.watchNext(player.getUniqueId());
        plugin.getPlatformScheduler().runEntity(player, () -> {
            command.requestFromApi(player, world);
            // If the command left the player neither PENDING nor SEARCHING, the waiter is resolved
            // as REJECTED; if complete already removed it, this does nothing.
            states.rejectIfUnstarted(player.getUniqueId());
        });
        return future;
    }

    @Override
    public boolean cancelTeleport(Player player, TeleportCancelReason reason) {
        // True means the cancel was scheduled, not that it has run; a null reason becomes API.
        if (player == null || !isPending(player.getUniqueId())) return false;
        TeleportCancelReason effective = reason == null ? TeleportCancelReason.API : reason;
        plugin.getPlatformScheduler().runEntity(player, () -> command.cancelTeleport(player, effective, false));
        return true;
    }

    @Override
    public boolean isPending(UUID playerId) {
        return plugin.isPendingTeleport(playerId) || states.isActive(playerId);
    }

    @Override
    public long getCooldownRemainingMillis(UUID playerId) {
        Long started = plugin.getCooldowns().get(playerId);
        if (started == null) return 0L;
        // Example: cooldown started at 10000 ms, 30 s cooldown, now 25000 gives 10000 + 30000 -
        // 25000 = 15000 ms left; once the end has passed the result is clamped to 0.
        return Math.max(0L, started + plugin.getCooldownSeconds() * 1000L - System.currentTimeMillis());
    }

    @Override
    public Optional<TeleportSnapshot> getSnapshot(UUID playerId) {
        return states.get(playerId);
    }

    @Override public long getSuccessfulTeleports() { return states.successes(); }
    @Override public long getFailedTeleports() { return states.failures(); }
    @Override public long getCancelledTeleports() { return states.cancellations(); }
    @Override public boolean isFolia() { return plugin.getPlatformScheduler().isFolia(); }
}
