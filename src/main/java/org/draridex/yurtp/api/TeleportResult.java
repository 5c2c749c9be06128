/*
 * Holds the outcome of one teleport request: the player id, status, world name, destination and a
 * timestamp, all fixed at construction. The destination is copied both when it is stored and when
 * it is read, so no caller can move the stored location; a null destination stays null.
 */
package org.draridex.yurtp.api;

import java.util.UUID;

import org.bukkit.Location;

public final class TeleportResult {

    private final UUID playerId;
    private final TeleportStatus status;
    private final String worldName;
    private final Location destination;
    private final long timestamp;

    public TeleportResult(UUID playerId, TeleportStatus status, String worldName, Location destination, long timestamp) {
        this.playerId = playerId;
        this.status = status;
        this.worldName = worldName;
        this.destination = destination == null ? null : destination.clone();
        this.timestamp = timestamp;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public TeleportStatus getStatus() {
        return status;
    }

    public String getWorldName() {
        return worldName;
    }

    public Location getDestination() {
        return destination == null ? null : destination.clone();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True only for the SUCCESS status.
     */
    public boolean isSuccess() {
        return status == TeleportStatus.SUCCESS;
    }
}
