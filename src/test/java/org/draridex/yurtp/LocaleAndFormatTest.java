/*
 * Unit checks of the static locale and text helpers, with no server booted. LocaleId.normalize
 * turns a language and optional country into a lowercase language, an underscore and an uppercase
 * country, accepting either case and a hyphen, and returns null for anything else.
 * MessageFormatter fills {name} placeholders from alternating name and value arguments, turns &
 * codes into §, and stripColors removes § codes.
 */
package org.draridex.yurtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.draridex.yurtp.i18n.LocaleId;
import org.draridex.yurtp.i18n.MessageFormatter;
import org.junit.jupiter.api.Test;

/** LocaleId and MessageFormatter on the forms their callers pass. */
class LocaleAndFormatTest {

    @Test
    void localesNormalizeAndNonLocalesGiveNull() {
        assertEquals("en_US", LocaleId.normalize("en_us"));
        assertEquals("en_US", LocaleId.normalize("EN-us"));
        assertEquals("zh_CN", LocaleId.normalize("zh_CN"));
        assertEquals("de", LocaleId.normalize("de"));
        // Each is refused: null, empty, blank, a dot separator, a path, a space and a digit in the
        // language part.
        for (String notALocale : new String[] {null, "", " ", "en.us", "../en_US", "en us", "e1_US"}) {
            assertNull(LocaleId.normalize(notALocale), notALocale);
        }
        // language keeps only the part before the underscore.
        assertEquals("zh", LocaleId.language("zh_TW"));
    }

    @Test
    void placeholdersThenColoursAndStripping() {
        assertEquals("§aAlice waits §e5", MessageFormatter.format("&a{player} waits &e{seconds}", "player", "Alice", "seconds", 5));
        // A name with no value after it replaces nothing, so the placeholder stays as written.
        assertEquals("{player} left", MessageFormatter.format("{player} left", "key"));
        // Format codes such as §l are stripped along with the colours.
        assertEquals("Alice waits 5", MessageFormatter.stripColors("§aAlice waits §e§l5"));
    }
}
