// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says of a plugin.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /**
     * Reads name, version, main, commands with their aliases and permissions with their defaults
     * from the map plugin.yml parses to; permission names hold dots, so they are not paths.
     */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        this(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")));
        for (Map.Entry<?, ?> command : entries(yaml.get("commands"))) {
            Object aliases = entry(command.getValue(), "aliases");
            List<String> names = new ArrayList<>();
            for (Object alias : aliases instanceof List ? (List<?>) aliases : Collections.singletonList(aliases)) {
                if (alias != null) {
                    names.add(String.valueOf(alias));
                }
            }
            commands.put(String.valueOf(command.getKey()), names);
        }
        for (Map.Entry<?, ?> permission : entries(yaml.get("permissions"))) {
            Object value = entry(permission.getValue(), "default");
            permissionDefaults.put(String.valueOf(permission.getKey()), value == null ? "op" : String.valueOf(value));
        }
    }

    private static Set<? extends Map.Entry<?, ?>> entries(Object map) {
        return map instanceof Map ? ((Map<?, ?>) map).entrySet() : Collections.<Map.Entry<?, ?>>emptySet();
    }

    private static Object entry(Object map, String key) {
        return map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command names with their aliases. */
    public Map<String, List<String>> getCommands() {
        return commands;
    }

    /** Permission names with their default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
