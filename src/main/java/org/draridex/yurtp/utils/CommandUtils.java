package org.draridex.yurtp.utils;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.draridex.yurtp.YuRandomTeleport;

public final class CommandUtils {
    private CommandUtils() {
    }

    /**
     * Each non-blank line gets its {name} placeholders filled and a leading "/" dropped, then runs
     * as the console on the global scheduler, which Folia requires for console commands. Each line
     * is its own task, so one that fails is logged and does not stop the others.
     */
    public static void executeConsoleCommands(YuRandomTeleport plugin, List<String> commands,
            Map<String, String> placeholders) {
        if (commands == null) {
            return;
        }
        for (String command : commands) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }
            String line = command.trim();
            for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                line = line.replace("{" + placeholder.getKey() + "}", String.valueOf(placeholder.getValue()));
            }
            String finalLine = line.startsWith("/") ? line.substring(1) : line;
            plugin.getPlatformScheduler().runGlobal(() -> {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalLine);
                } catch (RuntimeException error) {
                    plugin.getLogger().warning(plugin.getMessageManager().getLogMessage("log-command-failed",
                            "command", finalLine, "error", String.valueOf(error.getMessage())));
                }
            });
        }
    }
}
