package org.draridex.yurtp.listeners;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.draridex.yurtp.YuRandomTeleport;
import org.draridex.yurtp.api.TeleportCancelReason;

/**
 * Ends a pending teleport when the player acts during the wait. cancelTeleport already returns
 * false when nothing is pending, so no state is kept here.
 */
public final class TeleportCancelListener implements Listener {
    private final YuRandomTeleport plugin;

    public TeleportCancelListener(YuRandomTeleport plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a move to another block counts, so turning the head keeps the teleport.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (!plugin.isCancelOnMove() || (from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ())) {
            return;
        }
        plugin.cancelTeleport(event.getPlayer(), TeleportCancelReason.MOVEMENT, true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            plugin.cancelTeleport((Player) event.getEntity(), TeleportCancelReason.DAMAGE, true);
        }
    }

    /**
     * Not ignoreCancelled: the server fires clicks into the air already cancelled.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        plugin.cancelTeleport(event.getPlayer(), TeleportCancelReason.INTERACTION, true);
    }

    /**
     * Chat arrives off the server thread, so the cancel hops to the player's scheduler first.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        plugin.getPlatformScheduler().runEntity(player,
                () -> plugin.cancelTeleport(player, TeleportCancelReason.CHAT, true));
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        plugin.cancelTeleport(event.getPlayer(), TeleportCancelReason.COMMAND, true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.cancelTeleport(event.getPlayer(), TeleportCancelReason.DISCONNECT, false);
    }
}
