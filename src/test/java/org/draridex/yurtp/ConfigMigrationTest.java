/*
 * Boots the plugin with an old config.yml at version 3 and checks how it is brought up to version
 * 10. The user's values and comments are kept, missing keys arrive with the template's comments,
 * and a backup of the original is written. The later tests overwrite config.yml and reload. They
 * check that a comment-less file is rebuilt from the template, that user strings and lists read
 * back unchanged, and that an unparsable file is moved aside and replaced by the defaults.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 17: an older, a comment-less and a broken config.yml. */
class ConfigMigrationTest extends PluginTestSupport {
    /**
     * Version 3 with header comments, an inline comment, a cooldown of 30 and a blacklist. These
     * are the values and comments the migration must keep.
     */
    private static final String OLD = "# my server's settings\n# keep this\nconfig-version: 3\n\n"
            + "# how long to wait\ncooldown:\n  seconds: 30   # half a minute\n\n"
            + NO_UPDATE_CHECK + "# refused worlds\nworld-blacklist:\n  - world_the_end\n";

    private static String updatedAtStart;
    private static int cooldownAtStart;

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, OLD);
        // Captured right after boot, because the later tests overwrite config.yml.
        updatedAtStart = read(dataFile("config.yml"));
        cooldownAtStart = plugin.getCooldownSeconds();
    }

    private static File[] backups(String suffix) {
        // Backups sit next to config.yml with a suffix: "bak3-" for the migrated version-3 file
        // and "broken" for an unparsable one.
        return dataFile("").listFiles((dir, name) -> name.startsWith("config.yml." + suffix));
    }

    @Test
    void anOlderConfigGetsTheMissingKeysAndKeepsValuesAndComments() throws Exception {
        String updated = updatedAtStart;
        assertTrue(updated.startsWith("# my server's settings\n# keep this\nconfig-version: 10\n"), updated);
        assertTrue(updated.contains("# how long to wait\ncooldown:\n  seconds: 30   # half a minute\n"), updated);
        assertTrue(updated.contains("# refused worlds\nworld-blacklist:\n  - world_the_end\n"));
        assertTrue(updated.contains("  # Seconds of countdown before the teleport (yurtp.bypass.wait skips it).\n  wait-seconds: 5\n"));
        assertTrue(updated.contains("worlds:\n  world_nether:\n"));
        assertEquals(30, cooldownAtStart);
        // The backup must be byte-for-byte the file as it was before the migration.
        assertEquals(OLD, read(backups("bak3-")[0]));
    }

    @Test
    void aFileWithoutCommentsIsRebuiltFromTheTemplateWithItsValues() throws Exception {
        // The file has no comments at all, so the template's comment should appear above the kept
        // value of 42.
        write(dataFile("config.yml"), "config-version: 10\n" + NO_UPDATE_CHECK + "cooldown:\n  seconds: 42\n");
        run("rtp reload");
        String rebuilt = read(dataFile("config.yml"));
        assertTrue(rebuilt.contains("  # Seconds between two random teleports of a player (yurtp.bypass.cooldown skips it).\n  seconds: 42\n"), rebuilt);
        assertEquals(42, plugin.getCooldownSeconds());
    }

    @Test
    void aRebuiltFileReadsBackTheUsersStringsAndListsUnchanged() throws Exception {
        // The values need quoting ('> end'), escapes ("\n") and a list of maps. The rebuilt file
        // must read back equal for each of them.
        write(dataFile("config.yml"), "config-version: 10\n" + NO_UPDATE_CHECK
                + "world-blacklist:\n  - '> end'\n"
                + "motd: \"Welcome\\nto the server\"\nkits:\n  - name: starter\n    amount: 3\n");
        run("rtp reload");
        YamlConfiguration rebuilt = new YamlConfiguration();
        rebuilt.load(dataFile("config.yml"));
        assertEquals(Collections.singletonList("> end"), rebuilt.get("world-blacklist"));
        assertEquals("Welcome\nto the server", rebuilt.get("motd"));
        Map<String, Object> kit = new LinkedHashMap<>();
        kit.put("name", "starter");
        kit.put("amount", 3);
        assertEquals(Collections.singletonList(kit), rebuilt.get("kits"));
    }

    @Test
    void aBrokenFileIsMovedAsideAndRecreated() throws Exception {
        // The unclosed flow sequence makes the YAML fail to parse.
        write(dataFile("config.yml"), "cooldown: [unclosed\n");
        run("rtp reload");
        assertEquals("cooldown: [unclosed\n", read(backups("broken")[0]));
        assertTrue(read(dataFile("config.yml")).startsWith("# YuRandomTeleport configuration\n"));
        // A cooldown of 60 shows that the defaults of the recreated file are in effect.
        assertEquals(60, plugin.getCooldownSeconds());
    }
}
