// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    /** The client's language, such as "en_us". */
    String getLocale();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
