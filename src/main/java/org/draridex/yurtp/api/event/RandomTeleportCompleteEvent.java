/*
 * A Bukkit event that carries a player and the TeleportResult of a finished random teleport,
 * whatever its status.
 */
package org.draridex.yurtp.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.draridex.yurtp.api.TeleportResult;

public final class RandomTeleportCompleteEvent extends Event {

    /**
     * This list is shared by all instances and is returned by both getHandlers and the static
     * getHandlerList, as Bukkit's event registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final TeleportResult result;

    public RandomTeleportCompleteEvent(Player player, TeleportResult result) {
        this.player = player;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public TeleportResult getResult() {
        return result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
