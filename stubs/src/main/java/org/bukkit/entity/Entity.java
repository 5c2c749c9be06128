// Stand-in for Bukkit's Entity: the members the plugin calls on a player's body.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setFallDistance(float distance);

    void setVelocity(Vector velocity);
}
