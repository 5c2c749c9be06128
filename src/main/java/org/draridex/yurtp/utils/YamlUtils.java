package org.draridex.yurtp.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads and writes YAML as UTF-8 whatever the platform charset, and drops characters outside the
 * Basic Multilingual Plane (emoji) before parsing, which the YAML loader must not choke on.
 */
public final class YamlUtils {
    private YamlUtils() {
    }

    /**
     * Never throws: a missing or unparsable file gives an empty configuration, so the caller
     * always has one to read.
     */
    public static FileConfiguration safeLoadConfiguration(File file) {
        try {
            return loadConfigurationStrict(file);
        } catch (IOException | InvalidConfigurationException e) {
            return new YamlConfiguration();
        }
    }

    /**
     * Null when the bundled resource is absent or can't be read.
     */
    public static FileConfiguration loadResourceConfiguration(JavaPlugin plugin, String resourcePath) {
        try {
            return loadFromText(readUtf8Resource(plugin, resourcePath));
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }

    /**
     * Throws on a read or parse failure, so that the caller can tell a broken file from an empty
     * one.
     */
    public static FileConfiguration loadConfigurationStrict(File file) throws IOException, InvalidConfigurationException {
        return loadFromText(readUtf8File(file));
    }

    public static FileConfiguration loadFromText(String text) throws InvalidConfigurationException {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.loadFromString(removeNonBmpCharacters(text));
        return configuration;
    }

    public static String readUtf8File(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String readUtf8Resource(JavaPlugin plugin, String resourcePath) throws IOException {
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                throw new FileNotFoundException("Missing bundled resource: " + resourcePath);
            }
            // InputStream.readAllBytes exists only from Java 9.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void writeUtf8File(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String removeNonBmpCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Surrogate halves only occur in pairs that encode a character above U+FFFF.
            if (!Character.isSurrogate(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
