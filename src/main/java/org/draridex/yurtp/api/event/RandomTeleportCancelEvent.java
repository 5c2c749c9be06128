/*
 * A Bukkit event that carries a player whose random teleport was cancelled, together with the
 * reason.
 */
package org.draridex.yurtp.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.draridex.yurtp.api.TeleportCancelReason;

public final class RandomTeleportCancelEvent extends Event {

    /**
     * One handler list is shared by every instance, and Bukkit reaches it through the static
     * getHandlerList, so both accessors must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final TeleportCancelReason reason;

    public RandomTeleportCancelEvent(Player player, TeleportCancelReason reason) {
        this.player = player;
        this.reason = reason;
    }

    public Player getPlayer() {
        return player;
    }

    public TeleportCancelReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
