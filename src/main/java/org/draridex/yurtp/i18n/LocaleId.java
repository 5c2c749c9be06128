package org.draridex.yurtp.i18n;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locale names as the language files use them: "en_US", "zh_CN", or a bare language such as "de".
 */
public final class LocaleId {
    private static final Pattern LOCALE = Pattern.compile("([A-Za-z]{2,3})(?:[_-]([A-Za-z]{2,3}))?");

    private LocaleId() {
    }

    /**
     * "en_us", "EN-us" and "en_US" all give "en_US". Null, blank, and anything that is not a
     * locale (dots, slashes, spaces, digits) give null, so callers can ignore such names.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = LOCALE.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        String language = matcher.group(1).toLowerCase(Locale.ROOT);
        return matcher.group(2) == null ? language : language + "_" + matcher.group(2).toUpperCase(Locale.ROOT);
    }

    /**
     * The lower-case language part: "zh" from "zh_CN" or "zh_TW".
     */
    public static String language(String locale) {
        if (locale == null) {
            return null;
        }
        int separator = locale.indexOf('_');
        return (separator < 0 ? locale : locale.substring(0, separator)).toLowerCase(Locale.ROOT);
    }
}
