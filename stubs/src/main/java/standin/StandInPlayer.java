// Stand-in for a connected player: what it is sent is printed as "[to <name>] <text>", colour
// codes stripped, and its sounds as "[sound to <name>] <SOUND>".
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final String locale;
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, String locale, Location spawn) {
        this.server = server;
        this.name = name;
        // The id an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
        this.location = spawn;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void sendMessage(String message) {
        server.out("[to " + name + "] " + StandInServer.stripColors(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permits(permission, op);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    @Override
    public void setFallDistance(float distance) {
        // no falling in the stand-in
    }

    @Override
    public void setVelocity(Vector velocity) {
        // no physics in the stand-in
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.out("[sound to " + name + "] " + sound.name());
    }
}
