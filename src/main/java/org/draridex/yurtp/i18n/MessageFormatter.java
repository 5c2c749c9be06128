package org.draridex.yurtp.i18n;

import java.util.regex.Pattern;

/**
 * Fills {name} placeholders and turns &-colour codes into the §-codes the client shows.
 */
public final class MessageFormatter {
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern SECTION_CODE = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    private MessageFormatter() {
    }

    /**
     * Placeholders are flat name/value pairs; an unpaired last element is ignored. Colours are
     * translated after the values are in.
     */
    public static String format(String template, Object... placeholders) {
        String result = template == null ? "" : template;
        if (placeholders != null) {
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                result = result.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
            }
        }
        return AMPERSAND_CODE.matcher(result).replaceAll("§$1");
    }

    /**
     * Removes §-colour codes, for log lines.
     */
    public static String stripColors(String text) {
        return text == null ? null : SECTION_CODE.matcher(text).replaceAll("");
    }
}
