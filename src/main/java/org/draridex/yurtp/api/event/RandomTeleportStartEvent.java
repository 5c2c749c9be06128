/*
 * A cancellable Bukkit event for the start of a random teleport. It holds the target player, the
 * command sender who started it, the world and a cost. Everything is fixed at construction except
 * the cancelled flag, which listeners can set.
 */
package org.draridex.yurtp.api.event;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class RandomTeleportStartEvent extends Event implements Cancellable {

    /**
     * The list is static and shared, so Bukkit's static getHandlerList lookup and getHandlers
     * return the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final CommandSender initiator;
    private final World world;
    private final double cost;
    /**
     * This flag starts as false, and setCancelled can change it in either direction.
     */
    private boolean cancelled;

    public RandomTeleportStartEvent(Player player, CommandSender initiator, World world, double cost) {
        this.player = player;
        this.initiator = initiator;
        this.world = world;
        this.cost = cost;
    }

    public Player getPlayer() {
        return player;
    }

    public CommandSender getInitiator() {
        return initiator;
    }

    public World getWorld() {
        return world;
    }

    public double getCost() {
        return cost;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
