/*
 * Joins five players whose clients report different locales, then uses the reload refusal as a
 * probe text to see which language each player receives. Tests edit the language files,
 * messages.yml and config.yml; the AfterEach deletes those edits and reloads an empty
 * configuration, so every test starts from the bundled texts and default language settings.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: which language each player gets, and which text wins. */
class LanguageTest extends PluginTestSupport {

    @BeforeAll
    static void start() throws Exception {
        boot(true, true, NO_UPDATE_CHECK);
        // Each entry is a name and a client locale, passed to the server's join command.
        for (String player : new String[] {"En en_us", "Li zh_cn", "Mei zh_tw", "Hans de_de", "Zoe fr_fr"}) {
            run("join " + player);
        }
    }

    @AfterEach
    void bundledTexts() throws Exception {
        dataFile("lang/en_US.yml").delete();
        dataFile("lang/zh_CN.yml").delete();
        dataFile("messages.yml").delete();
        configure("");
    }

    /** What each player is told when they may not reload. */
    private static List<String> refusals(String... names) {
        int mark = mark();
        for (String name : names) {
            run("as " + name + " /rtp reload");
        }
        return since(mark);
    }

    @Test
    void eachPlayerGetsTheirClientsLanguageElseTheConfiguredOne() throws Exception {
        // Mei's zh_tw shares the zh language with zh_CN and gets the Chinese text; Hans's de_de
        // has no bundled file and gets the English default.
        assertEquals(List.of("[to En] [YuRTP] You don't have permission to do that.",
                "[to Li] [YuRTP] 你没有权限这样做。", "[to Mei] [YuRTP] 你没有权限这样做。",
                "[to Hans] [YuRTP] You don't have permission to do that."), refusals("En", "Li", "Mei", "Hans"));
        // With use-player-locale off, even En, whose client is en_us, gets the configured zh_CN
        // text.
        configure("language:\n  default: zh_CN\n  use-player-locale: false\n");
        assertEquals(List.of("[to En] [YuRTP] 你没有权限这样做。"), refusals("En"));
        // An unknown default language falls back to en_US and logs a warning instead of failing.
        configure("language:\n  default: xx_XX\n");
        assertEquals(List.of("[to Hans] [YuRTP] You don't have permission to do that."), refusals("Hans"));
        // since(0) searches the whole log, as the warning is printed during the reload inside
        // configure.
        assertTrue(String.join("\n", since(0)).contains("Language xx_XX is not loaded; en_US is used."));
    }

    @Test
    void editedFilesWinKeyByKeyAndOddFilesAreIgnored() throws Exception {
        write(dataFile("lang/en_US.yml"), "no-permission: \"&cNot you.\"\n");
        // The file starts with a byte-order mark, and its text must still load for Zoe's fr_fr.
        write(dataFile("lang/fr_FR.yml"), "\uFEFFno-permission: \"Non.\"\n");
        // A file name with a space is not a locale, so reload warns and skips it.
        write(dataFile("lang/not a locale.yml"), "no-permission: \"x\"\n");
        int mark = mark();
        run("rtp reload");
        assertTrue(since(mark).contains("[WARNING] [YuRandomTeleport] Ignored invalid language file: not a locale.yml"));
        assertEquals(List.of("[to En] [YuRTP] Not you.", "[to Zoe] [YuRTP] Non."), refusals("En", "Zoe"));
        // Keys the edited file lacks keep the bundled text.
        assertEquals("§aYuRandomTeleport reloaded.", plugin.getMessageManager().getMessage("reload-success"));
        // A key found in no file yields the Missing message text with the key named.
        assertEquals("§cMissing message: no-such-key", plugin.getMessageManager().getMessage("no-such-key"));
        dataFile("lang/fr_FR.yml").delete();
        dataFile("lang/not a locale.yml").delete();
    }

    @Test
    void legacyMessagesOverrideChineseOnlyWhereTheyDiffer() throws Exception {
        // The legacy no-permission equals the bundled Chinese text, so the edited zh_CN text
        // stays; its player-only differs from the bundled text, so the legacy text wins over the
        // edited file.
        write(dataFile("lang/zh_CN.yml"), "no-permission: \"&c改过的。\"\nplayer-only: \"&c只限玩家\"\n");
        write(dataFile("messages.yml"), "no-permission: \"&c你没有权限这样做。\"\nplayer-only: \"&c旧的文本\"\n");
        configure("");
        assertEquals(List.of("[to Li] [YuRTP] 改过的。"), refusals("Li"));
        // Passing a player selects that player's language, zh_CN for Li.
        assertEquals("§c旧的文本", plugin.getMessageManager().getMessage(server.getPlayer("Li"), "player-only"));
    }
}
