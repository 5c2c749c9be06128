/*
 * An immutable view of a player's teleport state: its status, world name, whole-number coordinates
 * and the time it was last updated.
 */
package org.draridex.yurtp.api;

public final class TeleportSnapshot {

    private final TeleportStatus status;
    private final String world;
    /**
     * The coordinates are ints, so a snapshot cannot carry a fractional position.
     */
    private final int x;
    private final int y;
    private final int z;
    private final long updatedAt;

    public TeleportSnapshot(TeleportStatus status, String world, int x, int y, int z, long updatedAt) {
        this.status = status;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.updatedAt = updatedAt;
    }

    public TeleportStatus getStatus() {
        return status;
    }

    public String getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
