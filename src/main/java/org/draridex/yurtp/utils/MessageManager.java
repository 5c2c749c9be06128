/*
 * Resolves localized message templates and fills their placeholders. Bundles are loaded once at
 * construction, and a lookup tries the requested or sender's locale, then the configured default,
 * then en_US. A locale with no exact bundle is redirected through an alias table to a loaded
 * locale with the same language part, else to the default or en_US. A key found nowhere renders
 * the message-missing template with the key filled in, and is warned about once per key.
 */
package org.draridex.yurtp.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yurtp.i18n.LanguageBundle;
import org.draridex.yurtp.i18n.LanguageLoader;
import org.draridex.yurtp.i18n.LocaleId;
import org.draridex.yurtp.i18n.MessageFormatter;
import org.draridex.yurtp.i18n.PlayerLocaleResolver;

public final class MessageManager {
    private static final String FALLBACK_LOCALE = "en_US";

    private final JavaPlugin plugin;
    private final String defaultLocale;
    private final Map<String, LanguageBundle> bundles;
    private final Map<String, String> languageAliases;
    private final PlayerLocaleResolver localeResolver;
    /**
     * Concurrent set, so each missing key is logged only once even when messages render from
     * several threads.
     */
    private final Set<String> reportedMissingKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public MessageManager(JavaPlugin plugin, File legacyMessagesFile) {
        // Uses en_US as the default locale and turns off per-player locale resolution.
        this(plugin, legacyMessagesFile, FALLBACK_LOCALE, false);
    }

    public MessageManager(JavaPlugin plugin, File legacyMessagesFile, String configuredLocale, boolean usePlayerLocale) {
        this.plugin = plugin;
        String normalized = LocaleId.normalize(configuredLocale);
        // When LocaleId.normalize yields null, the default becomes en_US.
        this.defaultLocale = normalized == null ? FALLBACK_LOCALE : normalized;
        this.bundles = new LanguageLoader(plugin).load(legacyMessagesFile);
        // Aliases are built from the loaded bundle names and must exist before the check below,
        // since effectiveLocale reads them.
        this.languageAliases = Collections.unmodifiableMap(buildLanguageAliases(bundles.keySet()));
        this.localeResolver = new PlayerLocaleResolver(usePlayerLocale);
        if (!bundles.containsKey(defaultLocale)) {
            String effective = effectiveLocale(defaultLocale);
            // This log line goes through the same lookup chain, so it still renders while the
            // configured locale is missing.
            plugin.getLogger().warning(getLogMessage("log-language-fallback", "locale", defaultLocale, "fallback", effective));
        }
    }

    public String getMessage(String key, Object... placeholders) {
        return render(defaultLocale, key, placeholders);
    }

    public String getMessage(CommandSender sender, String key, Object... placeholders) {
        return render(resolveLocale(sender), key, placeholders);
    }

    public void sendMessage(CommandSender sender, String key, Object... placeholders) {
        String locale = resolveLocale(sender);
        // The prefix is rendered in the same locale as the message and joined with no separator.
        sender.sendMessage(render(locale, "prefix") + render(locale, key, placeholders));
    }

    public void sendRawMessage(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(render(resolveLocale(sender), key, placeholders));
    }

    public String getLogMessage(String key, Object... placeholders) {
        // Color codes are stripped because this text goes to the console log.
        return MessageFormatter.stripColors(render(defaultLocale, key, placeholders));
    }

    public String getDefaultLocale() {
        return effectiveLocale(defaultLocale);
    }

    public Set<String> getLoadedLocales() {
        return bundles.keySet();
    }

    private String render(String requestedLocale, String key, Object... placeholders) {
        String template = lookup(requestedLocale, key);
        if (template == null) {
            LanguageBundle fallback = bundles.get(FALLBACK_LOCALE);
            String missingTemplate = fallback == null ? null : fallback.get("message-missing");
            if (missingTemplate == null) missingTemplate = "&cMissing message: {key}";
            // Set.add returns false for a key already seen, so the warning is written once per
            // key.
            if (reportedMissingKeys.add(key)) {
                plugin.getLogger().warning(MessageFormatter.stripColors(MessageFormatter.format(missingTemplate, "key", key)));
            }
            // A built-in template stands in when en_US is missing or lacks message-missing, so
            // render always returns text.
            template = missingTemplate;
            // Placeholders are name/value pairs, and {key} is appended after the caller's; for
            // example, name,x becomes name,x,key,welcome.
            placeholders = appendPlaceholder(placeholders, "key", key);
        }
        return MessageFormatter.format(template, placeholders);
    }

    private String lookup(String requestedLocale, String key) {
        // Because effectiveLocale already redirects unknown locales to the default, this first
        // step and the next can hit the same bundle.
        LanguageBundle requested = bundles.get(effectiveLocale(requestedLocale));
        String value = requested == null ? null : requested.get(key);
        if (value != null) return value;
        LanguageBundle configured = bundles.get(effectiveLocale(defaultLocale));
        value = configured == null ? null : configured.get(key);
        if (value != null) return value;
        LanguageBundle fallback = bundles.get(FALLBACK_LOCALE);
        return fallback == null ? null : fallback.get(key);
    }

    private String resolveLocale(CommandSender sender) {
        return localeResolver.resolve(sender, defaultLocale);
    }

    private String effectiveLocale(String requested) {
        if (bundles.containsKey(requested)) return requested;
        // A locale with no exact bundle takes the loaded locale that LocaleId.language maps to the
        // same key, chosen as set up in buildLanguageAliases.
        String alias = languageAliases.get(LocaleId.language(requested));
        if (alias != null) return alias;
        // en_US is returned even when it is not loaded; lookup then gets null and render takes the
        // missing-message path.
        return bundles.containsKey(defaultLocale) ? defaultLocale : FALLBACK_LOCALE;
    }

    private Map<String, String> buildLanguageAliases(Set<String> locales) {
        Map<String, String> aliases = new HashMap<String, String>();
        List<String> sorted = new ArrayList<String>(locales);
        Collections.sort(sorted);
        // Sorting plus putIfAbsent makes the choice fixed: the alphabetically first locale wins
        // for each language, so en_GB beats en_US when both are loaded.
        for (String locale : sorted) aliases.putIfAbsent(LocaleId.language(locale), locale);
        return aliases;
    }

    private Object[] appendPlaceholder(Object[] placeholders, String key, String value) {
        // Null placeholders count as empty, so the result then holds only the appended pair.
        int originalLength = placeholders == null ? 0 : placeholders.length;
        Object[] combined = new Object[originalLength + 2];
        if (originalLength > 0) System.arraycopy(placeholders, 0, combined, 0, originalLength);
        combined[originalLength] = key;
        combined[originalLength + 1] = value;
        return combined;
    }
}
