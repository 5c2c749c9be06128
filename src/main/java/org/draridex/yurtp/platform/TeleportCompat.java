/*
 * Teleports a player, preferring the teleportAsync method when the Player class offers it and it
 * returns a CompletableFuture. Otherwise it falls back to the synchronous teleport and wraps the
 * result in a completed future, so callers always handle a future.
 */
package org.draridex.yurtp.platform;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class TeleportCompat {
    private TeleportCompat() {
    }

    public static CompletableFuture<Boolean> teleport(Player player, Location destination) {
        try {
            Method async = Player.class.getMethod("teleportAsync", Location.class);
            Object result = async.invoke(player, destination);
            // A missing method, a thrown exception or a non-future result all fall through to the
            // synchronous teleport below.
            if (result instanceof CompletableFuture<?>) {
                @SuppressWarnings("unchecked")
                CompletableFuture<Boolean> future = (CompletableFuture<Boolean>) result;
                return future;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }

        try {
            return CompletableFuture.completedFuture(player.teleport(destination));
        } catch (RuntimeException error) {
            // Runtime errors from the synchronous teleport are returned as an exceptionally
            // completed future instead of being thrown to the caller.
            CompletableFuture<Boolean> failed = new CompletableFuture<>();
            failed.completeExceptionally(error);
            return failed;
        }
    }
}
