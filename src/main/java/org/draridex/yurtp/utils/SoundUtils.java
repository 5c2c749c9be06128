/*
 * Plays sounds to players by a logical key, mapping each key to the first Sound constant name that
 * exists on the running server. init must be called once with the plugin before any lookup or
 * play, and a failed lookup is reported through the plugin's message manager. Resolved constants
 * are cached per upper-cased key, misses included as null, so each key is resolved and warned
 * about once. playSound falls back to the ORB_PICKUP sound when a key resolves to nothing, and
 * logs exceptions from lookup or playback instead of passing them on.
 */
package org.draridex.yurtp.utils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yurtp.YuRandomTeleport;

public class SoundUtils {
    
    /**
     * Candidates are tried in order, the newer enum names first and then the legacy name.
     */
    private static final Map<String, String[]> SOUND_CANDIDATES = new HashMap<>();
    
    static {
        SOUND_CANDIDATES.put("NOTE_PLING", new String[]{"BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING"});
        SOUND_CANDIDATES.put("NOTE_BASS", new String[]{"BLOCK_NOTE_BLOCK_BASS", "NOTE_BASS"});
        SOUND_CANDIDATES.put("LEVEL_UP", new String[]{"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"});
        SOUND_CANDIDATES.put("ORB_PICKUP", new String[]{"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"});
        SOUND_CANDIDATES.put("CLICK", new String[]{"UI_BUTTON_CLICK", "CLICK"});
        SOUND_CANDIDATES.put("CHEST_OPEN", new String[]{"BLOCK_CHEST_OPEN", "CHEST_OPEN"});
        SOUND_CANDIDATES.put("CHEST_CLOSE", new String[]{"BLOCK_CHEST_CLOSE", "CHEST_CLOSE"});
        SOUND_CANDIDATES.put("HURT_FLESH", new String[]{"ENTITY_PLAYER_HURT", "HURT_FLESH"});
        SOUND_CANDIDATES.put("ANVIL_BREAK", new String[]{"BLOCK_ANVIL_BREAK", "ANVIL_BREAK"});
        SOUND_CANDIDATES.put("ANVIL_USE", new String[]{"BLOCK_ANVIL_USE", "ANVIL_USE"});
        // This key has three names, tried in the order listed.
        SOUND_CANDIDATES.put("FIREWORK_BLAST",
                new String[]{"ENTITY_FIREWORK_ROCKET_BLAST", "ENTITY_FIREWORK_BLAST", "FIREWORK_BLAST"});
        SOUND_CANDIDATES.put("ITEM_PICKUP", new String[]{"ENTITY_ITEM_PICKUP", "ITEM_PICKUP"});
    }

    /**
     * A key no candidate matched is stored with a null value; containsKey is checked rather than
     * get, so a cached miss is not resolved or warned about again.
     */
    private static final Map<String, Sound> SOUND_CACHE = new HashMap<>();

    /**
     * Set only by init and read by every lookup and play call.
     */
    private static YuRandomTeleport plugin;
    private static boolean initialized = false;

    public static void init(YuRandomTeleport pluginInstance) {
        // A second call throws, so init runs once per class load.
        if (initialized) {
            throw new IllegalStateException("SoundUtils 已经初始化，请勿重复调用");
        }
        plugin = pluginInstance;
        initialized = true;
        // If the message manager does not exist yet, a fixed log text is used instead of a
        // localized one.
        if (plugin.getMessageManager() != null) {
            plugin.getLogger().info(plugin.getMessageManager().getLogMessage("log-sound-init"));
        } else {
            plugin.getLogger().info("声音系统初始化完成（动态候选模式）");
        }
    }
    
    private static void checkInit() {
        if (!initialized) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    public static Sound getCompatibleSound(String soundKey) {
        checkInit();
        // Upper-casing lets case variants share one cache entry and candidate list; soundKey must
        // not be null.
        String upperKey = soundKey.toUpperCase();
        
        if (SOUND_CACHE.containsKey(upperKey)) {
            return SOUND_CACHE.get(upperKey);
        }
        
        String[] candidates = SOUND_CANDIDATES.get(upperKey);
        if (candidates == null) {
            // Keys without a candidate list are tried as a literal constant name, for example
            // entity_villager_yes as ENTITY_VILLAGER_YES.
            candidates = new String[]{upperKey};
        }
        
        Sound sound = null;
        for (String candidate : candidates) {
            try {
                // valueOf throws IllegalArgumentException for names the server's Sound does not
                // have, which moves the loop on to the next candidate.
                sound = Sound.valueOf(candidate);
                break;
            } catch (IllegalArgumentException e) {
                // not present on this server version, try the next name
            }
        }
        
        if (sound == null) {
            String errorMsg = plugin.getMessageManager().getLogMessage("log-sound-not-found", "sound", soundKey);
            plugin.getLogger().warning(errorMsg);
        }
        
        SOUND_CACHE.put(upperKey, sound);
        return sound;
    }


    public static void playSuccessSound(Player player) {
        playSound(player, "NOTE_PLING", 1.0f, 1.0f);
    }

    public static void playErrorSound(Player player) {
        // The lower pitch of 0.5 sets the error cue apart from the success cue.
        playSound(player, "NOTE_BASS", 1.0f, 0.5f);
    }

    public static void playLevelUpSound(Player player) {
        playSound(player, "LEVEL_UP", 1.0f, 1.0f);
    }

    public static void playOrbPickupSound(Player player) {
        playSound(player, "ORB_PICKUP", 1.0f, 1.0f);
    }

    public static void playClickSound(Player player) {
        // Clicks play at a reduced volume of 0.3.
        playSound(player, "CLICK", 0.3f, 1.0f);
    }

    public static void playChestOpenSound(Player player) {
        playSound(player, "CHEST_OPEN", 1.0f, 1.0f);
    }

    public static void playChestCloseSound(Player player) {
        playSound(player, "CHEST_CLOSE", 1.0f, 1.0f);
    }

    public static void playSound(Player player, String soundKey, float volume, float pitch) {
        checkInit();
        // A null player is ignored without error, but only after the init check, which still
        // throws.
        if (player == null) return;
        
        try {
            Sound sound = getCompatibleSound(soundKey);
            if (sound != null) {
                player.playSound(player.getLocation(), sound, volume, pitch);
            } else {
                // An unresolved key plays the ORB_PICKUP fallback at the same volume and pitch.
                tryFallbackSound(player, volume, pitch);
            }
        } catch (Exception e) {
            // The warning names the key and the exception message, and the call returns normally.
            String errorMsg = plugin.getMessageManager().getLogMessage("log-sound-play-failed", "sound", soundKey, "error", e.getMessage());
            plugin.getLogger().warning(errorMsg);
        }
    }

    private static void tryFallbackSound(Player player, float volume, float pitch) {
        try {
            // This goes through the same cache, so if ORB_PICKUP is unresolved too, nothing plays
            // and its miss is warned about once.
            Sound fallback = getCompatibleSound("ORB_PICKUP");
            if (fallback != null) {
                player.playSound(player.getLocation(), fallback, volume, pitch);
            }
        } catch (Exception e) {
            // the fallback sound is best effort only
        }
    }
}
