/*
 * Keeps per-player teleport progress: the latest snapshot for each player, at most one future a
 * caller is waiting on, and running totals of outcomes. watchNext registers the waiter, mark
 * records each status change, and complete records the final status, bumps one counter and hands
 * the result to the waiter while removing it. rejectIfUnstarted resolves a waiter as REJECTED when
 * the player's snapshot is not PENDING or SEARCHING. The maps and counters are concurrent types,
 * so these calls can come from different threads.
 */
package org.draridex.yurtp.service;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.TeleportSnapshot;
import org.draridex.yurtp.api.TeleportStatus;

public final class TeleportStateStore {
    private final ConcurrentMap<UUID, TeleportSnapshot> snapshots = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, CompletableFuture<TeleportResult>> waiters = new ConcurrentHashMap<>();
    private final LongAdder successes = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final LongAdder cancellations = new LongAdder();

    /**
     * A new waiter replaces any earlier one for the same player, and the displaced future is
     * completed as REJECTED so its caller is not left waiting.
     */
    public CompletableFuture<TeleportResult> watchNext(UUID playerId) {
        CompletableFuture<TeleportResult> future = new CompletableFuture<>();
        CompletableFuture<TeleportResult> previous = waiters.put(playerId, future);
        if (previous != null) previous.complete(rejected(playerId));
        return future;
    }

    public void mark(Player player, TeleportStatus status, Location destination) {
        TeleportSnapshot previous = snapshots.get(player.getUniqueId());
        // With a null destination, the world and block coordinates carry over from the previous
        // snapshot, or become null and 0,0,0 if there is none; a destination with a null world
        // still gives its own coordinates but keeps the previous world name.
        String world = destination != null && destination.getWorld() != null ? destination.getWorld().getName() : previous == null ? null : previous.getWorld();
        int x = destination == null && previous != null ? previous.getX() : destination == null ? 0 : destination.getBlockX();
        int y = destination == null && previous != null ? previous.getY() : destination == null ? 0 : destination.getBlockY();
        int z = destination == null && previous != null ? previous.getZ() : destination == null ? 0 : destination.getBlockZ();
        // Example: previous snapshot at world w, 10,64,-5 and a call with a null destination gives
        // a new snapshot at w, 10,64,-5 with the new status and current time.
        snapshots.put(player.getUniqueId(), new TeleportSnapshot(status, world, x, y, z, System.currentTimeMillis()));
    }

    public TeleportResult complete(Player player, TeleportStatus status, Location destination) {
        mark(player, status, destination);
        // Any status other than SUCCESS or CANCELLED, REJECTED included, is counted as a failure.
        if (status == TeleportStatus.SUCCESS) successes.increment();
        else if (status == TeleportStatus.CANCELLED) cancellations.increment();
        else failures.increment();
        TeleportResult result = new TeleportResult(player.getUniqueId(), status, destination != null && destination.getWorld() != null
                ? destination.getWorld().getName() : null, destination, System.currentTimeMillis());
        // The waiter is removed, not just read, so a later rejectIfUnstarted or complete finds
        // nothing and cannot complete it again.
        CompletableFuture<TeleportResult> future = waiters.remove(player.getUniqueId());
        if (future != null) future.complete(result);
        return result;
    }

    public void rejectIfUnstarted(UUID playerId) {
        TeleportSnapshot snapshot = snapshots.get(playerId);
        // A player with no snapshot also counts as unstarted, as does one whose last snapshot is a
        // finished status such as SUCCESS.
        if (snapshot == null || (snapshot.getStatus() != TeleportStatus.PENDING && snapshot.getStatus() != TeleportStatus.SEARCHING))
            Optional.ofNullable(waiters.remove(playerId)).ifPresent(future -> future.complete(rejected(playerId)));
    }

    public Optional<TeleportSnapshot> get(UUID playerId) {
        return Optional.ofNullable(snapshots.get(playerId));
    }

    public boolean isActive(UUID playerId) {
        TeleportSnapshot value = snapshots.get(playerId);
        return value != null && (value.getStatus() == TeleportStatus.PENDING || value.getStatus() == TeleportStatus.SEARCHING);
    }

    public long successes() { return successes.sum(); }
    public long failures() { return failures.sum(); }
    public long cancellations() { return cancellations.sum(); }
    private TeleportResult rejected(UUID playerId) { return new TeleportResult(playerId, TeleportStatus.REJECTED, null, null, System.currentTimeMillis()); }
}
