/*
 * An immutable set of translated messages for one locale, keyed by message path. The constructor
 * copies the given map, so later changes to that map are not seen, and get returns null for an
 * unknown key.
 */
package org.draridex.yurtp.i18n;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LanguageBundle {

    private final String locale;
    private final Map<String, String> messages;

    public LanguageBundle(String locale, Map<String, String> messages) {
        this.locale = locale;
        this.messages = Collections.unmodifiableMap(new HashMap<>(messages));
    }

    public String getLocale() {
        return locale;
    }

    public String get(String key) {
        return messages.get(key);
    }

    public int size() {
        return messages.size();
    }
}
