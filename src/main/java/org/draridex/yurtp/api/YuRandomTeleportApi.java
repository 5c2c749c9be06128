/*
 * Public contract for other plugins: start a random teleport and await its result, cancel it with
 * a reason, and read the pending state, cooldown, snapshot and teleport counters.
 */
package org.draridex.yurtp.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

public interface YuRandomTeleportApi {

    CompletableFuture<TeleportResult> requestTeleport(Player player, World world);

    boolean cancelTeleport(Player player, TeleportCancelReason reason);

    boolean isPending(UUID playerId);

    long getCooldownRemainingMillis(UUID playerId);

    Optional<TeleportSnapshot> getSnapshot(UUID playerId);

    long getSuccessfulTeleports();

    long getFailedTeleports();

    long getCancelledTeleports();

    boolean isFolia();
}
