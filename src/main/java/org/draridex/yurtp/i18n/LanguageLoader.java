/*
 * Builds per-locale message bundles by merging three sources key by key: YAML resources shipped in
 * the plugin jar, then .yml files in the plugin's lang data folder, then an optional legacy
 * messages file applied to zh_CN. Later sources overwrite earlier ones. Each document is flattened
 * to path and string pairs, and a file that cannot be read or parsed adds nothing instead of
 * stopping the load.
 */
package org.draridex.yurtp.i18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yurtp.utils.YamlUtils;

public final class LanguageLoader {

    private static final String LEGACY_MESSAGES_LOCALE = "zh_CN";
    private static final String[] BUNDLED_LOCALES = {"zh_CN", "en_US"};
    /**
     * This is 2 MiB (2,097,152 bytes), and loadFile skips any larger file.
     */
    private static final long MAX_LANGUAGE_FILE_BYTES = 2 * 1024 * 1024L;

    private final JavaPlugin plugin;

    public LanguageLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order of steps matters. Bundled copies are extracted before the folder is listed so that
     * they get read, and the legacy file runs last so that its edited entries beat every other
     * source.
     */
    public Map<String, LanguageBundle> load(File legacyMessagesFile) {
        Map<String, Map<String, String>> loaded = new TreeMap<>();

        for (String locale : BUNDLED_LOCALES) {
            loaded.put(locale, loadResource("lang/" + locale + ".yml"));
        }

        File languageDirectory = new File(plugin.getDataFolder(), "lang");
        createLanguageDirectory(languageDirectory);
        extractBundledLanguages(languageDirectory);
        loadExternalLanguages(languageDirectory, loaded);
        applyLegacyChineseOverrides(legacyMessagesFile, loaded);

        Map<String, LanguageBundle> bundles = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : loaded.entrySet()) {
            bundles.put(entry.getKey(), new LanguageBundle(entry.getKey(), entry.getValue()));
        }
        return Collections.unmodifiableMap(bundles);
    }

    private void createLanguageDirectory(File directory) {
        // A failure here only logs a warning. The folder listing then returns null, and no files
        // are loaded from disk.
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().warning("Could not create language directory: " + directory);
        }
    }

    private void extractBundledLanguages(File directory) {
        for (String locale : BUNDLED_LOCALES) {
            File target = new File(directory, locale + ".yml");
            // Only missing files are written, with replace set to false, so a user's edited copy
            // is kept. A failed extraction is logged and the loop goes on.
            if (!target.exists()) {
                try {
                    plugin.saveResource("lang/" + locale + ".yml", false);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Could not extract language " + locale + ": " + exception.getMessage());
                }
            }
        }
    }

    private void loadExternalLanguages(File directory, Map<String, Map<String, String>> loaded) {
        // The suffix test ignores case. Either way the extension is four characters long, which is
        // what the substring below strips.
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }
        // Sorting fixes the merge order: if two names normalize to the same locale, the file whose
        // name sorts later wins on shared keys.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String name = file.getName();
            String locale = LocaleId.normalize(name.substring(0, name.length() - 4));
            // A file is skipped with a warning if its name does not normalize to a locale or if
            // its canonical path lies outside the folder.
            if (locale != null && isSafeChild(directory, file)) {
                Map<String, String> target = loaded.computeIfAbsent(locale, ignored -> new HashMap<>());
                target.putAll(loadFile(file));
            } else {
                plugin.getLogger().warning("Ignored invalid language file: " + name);
            }
        }
    }

    /**
     * Only legacy entries that differ from the jar's zh_CN text are copied. A legacy value equal
     * to the bundled one is skipped, so a value from lang/zh_CN.yml survives, while a changed
     * legacy value replaces it. A key that is missing from the bundled file compares as null, so
     * it is always copied.
     */
    private void applyLegacyChineseOverrides(File legacyFile, Map<String, Map<String, String>> loaded) {
        if (legacyFile == null || !legacyFile.isFile()) {
            return;
        }
        Map<String, String> legacy = loadFile(legacyFile);
        Map<String, String> builtInChinese = loadResource("lang/zh_CN.yml");
        Map<String, String> chinese = loaded.computeIfAbsent(LEGACY_MESSAGES_LOCALE, ignored -> new HashMap<>());
        for (Map.Entry<String, String> entry : legacy.entrySet()) {
            if (!Objects.equals(entry.getValue(), builtInChinese.get(entry.getKey()))) {
                chinese.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, String> loadResource(String path) {
        try (InputStream stream = plugin.getResource(path)) {
            // If the jar has no such entry, the method returns an empty map instead of an error.
            if (stream == null) {
                plugin.getLogger().warning("Missing bundled language resource: " + path);
                return new HashMap<>();
            }
            String content = new String(readAllBytes(stream), StandardCharsets.UTF_8);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(YamlUtils.removeNonBmpCharacters(content));
            return flatten(yaml);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not load bundled language " + path + ": " + exception.getMessage());
            return new HashMap<>();
        }
    }

    private Map<String, String> loadFile(File file) {
        if (file.length() > MAX_LANGUAGE_FILE_BYTES) {
            plugin.getLogger().warning("Ignored oversized language file: " + file.getName());
            return new HashMap<>();
        }
        try (InputStream stream = new FileInputStream(file)) {
            String content = new String(readAllBytes(stream), StandardCharsets.UTF_8);
            YamlConfiguration yaml = new YamlConfiguration();
            // Unlike bundled resources, files on disk also have a leading byte order mark removed
            // before parsing.
            yaml.loadFromString(stripUtf8Bom(YamlUtils.removeNonBmpCharacters(content)));
            return flatten(yaml);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            plugin.getLogger().warning("Could not load language file " + file.getName() + ": " + exception.getMessage());
            return new HashMap<>();
        }
    }

    private String stripUtf8Bom(String input) {
        if (input == null || input.isEmpty() || input.charAt(0) != '\uFEFF') {
            return input;
        }
        return input.substring(1);
    }

    private Map<String, String> flatten(YamlConfiguration yaml) {
        Map<String, String> values = new HashMap<>();
        // getKeys(true) yields full dotted paths, so a key prefix under the section messages
        // becomes "messages.prefix".
        for (String key : yaml.getKeys(true)) {
            // Keys ending in "-version" are skipped, and the check below drops every non-string
            // value, such as sections, lists and numbers.
            if (key.endsWith("-version")) {
                continue;
            }
            Object value = yaml.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
        return values;
    }

    private boolean isSafeChild(File directory, File file) {
        try {
            // The appended separator stops a sibling folder from passing. With the folder at
            // /data/lang, a file that resolves to /data/lang2/x.yml fails the check. Canonical
            // paths resolve links, and an I/O error counts as outside the folder.
            return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    private byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads 8 KiB at a time until read returns -1; closing the stream is left to the caller.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = stream.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }
}
