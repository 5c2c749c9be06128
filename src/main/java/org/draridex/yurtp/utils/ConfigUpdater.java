/*
 * Brings a plugin's YAML config file on disk up to date with the bundled default resource, editing
 * raw text lines so that comments survive. smartUpdate first creates a missing file or moves an
 * unparsable one aside and restores the default. It then compares parsed trees to find missing
 * leaf keys, checks the stored version number and counts comment lines to judge whether comments
 * were stripped. After a backup it takes one of two merge routes:
 * mergeYamlTextPreservingUserComments splices template blocks into the user's text, while
 * mergeYamlText rewrites the template with the user's values and adds keys the template lacks.
 * Both routes rely on the path-to-line map from parseYamlNodes and apply their edits through
 * replace, skip and insert-before maps in a single output pass.
 */
package org.draridex.yurtp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigUpdater {

    /**
     * Group key used by collectUnknownValues for user values that have no ancestor line in the
     * template; mergeYamlText writes that group at the end of the file with zero indent.
     */
    private static final String ROOT_GROUP = "<root>";
    /**
     * Spaces per nesting level: parseYamlNodes divides a line's indent by it to get its depth, so
     * a key at 4 spaces sits at depth 2, and inserted children are indented this much past their
     * parent.
     */
    private static final int INDENT_STEP = 2;

    /** 智能更新配置文件：补齐缺失的配置项并更新版本；若注释几乎全部丢失，则按默认模板恢复注释并保留旧值 */
    public static boolean smartUpdate(JavaPlugin plugin, File configFile, String resourcePath,
            String versionKey, int targetVersion, MessageManager messageManager) {
        // With no file on disk there is nothing to merge, so the bundled default is copied as is
        // and true reports that the file changed.
        if (!configFile.exists()) {
            plugin.saveResource(resourcePath, false);
            logUpdated(plugin, messageManager, configFile, targetVersion, "created");
            return true;
        }

        final FileConfiguration currentConfig;
        try {
            // Any exception while parsing sends control to the recovery branch, which keeps the
            // unreadable text as a backup instead of overwriting it.
            currentConfig = YamlUtils.loadConfigurationStrict(configFile);
        } catch (Exception e) {
            String msg = logMessage(messageManager, "log-config-format-error",
                    "配置文件 {file} 格式错误，将备份并重置为默认配置。", "file", configFile.getName());
            plugin.getLogger().log(Level.SEVERE, msg, e);
            // The backup is named after the config plus ".broken", or gets a ".1", ".2" and so on
            // suffix when that name is taken, so earlier broken copies are never replaced.
            File backup = createUniqueFile(configFile.getParentFile(), configFile.getName() + ".broken");
            try {
                Files.move(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                plugin.getLogger().log(Level.SEVERE, "无法备份损坏配置文件: " + configFile.getName(), moveError);
                // Returning here leaves the broken file where it is; with replace set to false,
                // saveResource would not overwrite it anyway.
                return false;
            }
            // The move has freed the path, so saveResource can write a fresh default file.
            plugin.saveResource(resourcePath, false);
            return true;
        }

        // A null result means the bundled resource could not be read, which loadResourceText has
        // already logged.
        String defaultResourceText = loadResourceText(plugin, resourcePath, messageManager);
        if (defaultResourceText == null) {
            return false;
        }

        // If the template cannot be parsed this yields an empty configuration, so no key counts as
        // missing, though the comment check on the raw text still runs.
        final FileConfiguration defaultConfig = loadDefaultConfig(defaultResourceText);
        final String currentText;
        try {
            currentText = YamlUtils.readUtf8File(configFile);
        } catch (IOException e) {
            String msg = logMessage(messageManager, "config-update-failed",
                    "配置文件 {file} 更新失败", "file", configFile.getName());
            plugin.getLogger().log(Level.SEVERE, msg, e);
            return false;
        }

        // A missing or non-integer version reads as 0, so any positive target version marks the
        // file as outdated.
        int currentVersion = currentConfig.getInt(versionKey, 0);
        boolean versionOutdated = currentVersion < targetVersion;
        Set<String> missingLeafKeys = findMissingLeafKeys(defaultConfig, currentConfig, versionKey);
        // Compares raw comment counts, since comments are lost when a file is rewritten from the
        // parsed tree.
        boolean templateCommentsLost = needsTemplateRepair(currentText, defaultResourceText);

        // Nothing to change, so the method returns without a backup or a write.
        if (!versionOutdated && missingLeafKeys.isEmpty() && !templateCommentsLost) {
            return false;
        }

        plugin.getLogger().info(logMessage(messageManager, "config-updating",
                "正在更新配置文件 {file}...", "file", configFile.getName()));
        if (!missingLeafKeys.isEmpty()) {
            plugin.getLogger().info("[" + plugin.getName() + "] " + configFile.getName()
                    + " 缺失 " + missingLeafKeys.size() + " 个配置项，将自动补齐。示例: "
                    + previewMissingKeys(missingLeafKeys));
        }
        if (templateCommentsLost) {
            plugin.getLogger().info("[" + plugin.getName() + "] " + configFile.getName()
                    + " 注释几乎缺失，疑似被 Bukkit 重新序列化，将按新版默认配置恢复注释并保留旧值。");
        } else if (versionOutdated || !missingLeafKeys.isEmpty()) {
            plugin.getLogger().info("[" + plugin.getName() + "] " + configFile.getName()
                    + " 将保留用户现有注释，仅补齐缺失节点并更新版本号。");
        }

        // The backup is taken before any write, and a failed backup aborts, so the file is never
        // overwritten without a copy of the old text.
        if (!backupOriginalFile(plugin, configFile, currentVersion, messageManager)) {
            return false;
        }

        String mergedText;
        // Lost comments are rebuilt from the template text with the user's values filled in;
        // otherwise the user's own text is the base and only gains missing blocks and the new
        // version line.
        if (templateCommentsLost) {
            mergedText = mergeYamlText(defaultResourceText, defaultConfig, currentConfig, versionKey, targetVersion);
            // Keeps the user's own leading comment block in place of the template's header.
            mergedText = preserveUserHeader(currentText, mergedText);
        } else {
            mergedText = mergeYamlTextPreservingUserComments(currentText, currentConfig, defaultResourceText,
                    defaultConfig, versionKey, targetVersion);
        }
        try {
            // Both merge routes trim trailing blank lines, so exactly one final newline is added
            // here.
            YamlUtils.writeUtf8File(configFile, ensureTrailingNewline(mergedText));
            // The reason names the first condition that holds, in order version, comments, missing
            // keys; an outdated file that also lacks keys logs "version".
            logUpdated(plugin, messageManager, configFile, targetVersion,
                    versionOutdated ? "version" : (templateCommentsLost ? "comments" : "missing-keys"));
            return true;
        } catch (IOException e) {
            String msg = logMessage(messageManager, "config-update-failed",
                    "配置文件 {file} 更新失败", "file", configFile.getName());
            plugin.getLogger().log(Level.SEVERE, msg, e);
            return false;
        }
    }

    /**
     * Line endings are normalized to "\n" so that line splitting and comment counting treat the
     * template the same way as the user's file.
     */
    private static String loadResourceText(JavaPlugin plugin, String resourceName, MessageManager messageManager) {
        try {
            return YamlUtils.readUtf8Resource(plugin, resourceName)
                    .replace("\r\n", "\n")
                    .replace('\r', '\n');
        } catch (IOException e) {
            String msg = logMessage(messageManager, "log-default-resource-read-failed", "读取默认资源失败");
            plugin.getLogger().log(Level.SEVERE, msg + ": " + resourceName, e);
            return null;
        }
    }

    /**
     * A parse failure is swallowed and an empty configuration returned, so the caller proceeds
     * with no default keys.
     */
    private static FileConfiguration loadDefaultConfig(String defaultResourceText) {
        try {
            return YamlUtils.loadFromText(defaultResourceText);
        } catch (Exception ignored) {
            return new YamlConfiguration();
        }
    }

    /**
     * Flags comments as lost when the user file has at most 3 comment lines, or fewer than
     * one-thirtieth of the template's count with a floor of 2. With 300 template comments the
     * threshold is 10, so 8 flags a repair and 12 does not; a template with no comments never
     * flags one.
     */
    private static boolean needsTemplateRepair(String currentText, String defaultResourceText) {
        int defaultComments = countCommentLines(defaultResourceText);
        if (defaultComments <= 0) {
            return false;
        }
        int currentComments = countCommentLines(currentText);
        // Integer division: 90 template comments give 90 / 30 = 3, so max(2, 3) = 3 is the
        // threshold.
        return currentComments <= 3 || currentComments < Math.max(2, defaultComments / 30);
    }

    /**
     * Counts lines whose trimmed text starts with "#", including indented ones; a comment after a
     * value on the same line is not counted.
     */
    private static int countCommentLines(String text) {
        int count = 0;
        String normalized = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        for (String line : normalized.split("\n", -1)) {
            if (line.trim().startsWith("#")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the merged text's leading comment block with the user's. If the user file has 4
     * header lines before its first key, the output is those 4 lines followed by the merged text
     * from its own first key line on. The merged text is returned unchanged when the user file
     * starts with a key, has no key line, or has only blank lines before its first key.
     */
    private static String preserveUserHeader(String currentText, String mergedText) {
        List<String> currentLines = splitLines(currentText.replace("\r\n", "\n").replace('\r', '\n'));
        int currentBody = firstYamlLine(currentLines);
        // currentBody <= 0 covers both "no YAML line" (-1) and "key on the first line" (0).
        if (currentBody <= 0 || !hasCommentBefore(currentLines, currentBody)) {
            return mergedText;
        }

        List<String> mergedLines = splitLines(mergedText.replace("\r\n", "\n").replace('\r', '\n'));
        int mergedBody = firstYamlLine(mergedLines);
        if (mergedBody < 0) {
            return mergedText;
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < currentBody; i++) {
            out.append(currentLines.get(i)).append('\n');
        }
        for (int i = mergedBody; i < mergedLines.size(); i++) {
            out.append(mergedLines.get(i)).append('\n');
        }
        return trimTrailingBlankLines(out.toString());
    }

    /**
     * Returns the index of the first line that is neither blank nor a comment, or -1 when there is
     * none.
     */
    private static int firstYamlLine(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks whether any line before end is a comment; blank lines alone do not count as a header.
     */
    private static boolean hasCommentBefore(List<String> lines, int end) {
        for (int i = 0; i < end; i++) {
            if (lines.get(i).trim().startsWith("#")) {
                return true;
            }
        }
        return false;
    }

    private static boolean backupOriginalFile(JavaPlugin plugin, File configFile, int currentVersion,
            MessageManager messageManager) {
        // The backup name is the config name plus ".bak", the old version, "-" and a
        // yyyyMMddHHmmss timestamp; two backups within the same second get a numeric suffix from
        // createUniqueFile.
        File backupFile = createUniqueFile(configFile.getParentFile(),
                configFile.getName() + ".bak" + currentVersion + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        try {
            // Without a copy option, Files.copy fails if the target already exists, and that
            // failure is caught below.
            Files.copy(configFile.toPath(), backupFile.toPath());
            return true;
        } catch (IOException e) {
            String msg = logMessage(messageManager, "log-config-backup-failed", "无法备份配置文件");
            plugin.getLogger().log(Level.SEVERE, msg + ": " + configFile.getName(), e);
            return false;
        }
    }

    /**
     * Returns the base name if nothing exists there, otherwise the first free name among base.1,
     * base.2 and so on; it only checks existence and creates no file.
     */
    private static File createUniqueFile(File parent, String baseName) {
        File file = new File(parent, baseName);
        if (!file.exists()) {
            return file;
        }
        int index = 1;
        while (true) {
            File candidate = new File(parent, baseName + "." + index);
            if (!candidate.exists()) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * getKeys(true) lists paths at every depth, and sections are skipped, so only leaves are
     * reported: if the template has a.b.c and the user lacks all of "a", only "a.b.c" is returned.
     * The LinkedHashSet keeps template order for the log preview.
     */
    private static Set<String> findMissingLeafKeys(FileConfiguration defaultConfig,
            FileConfiguration currentConfig, String versionKey) {
        Set<String> missing = new LinkedHashSet<>();
        for (String key : defaultConfig.getKeys(true)) {
            if (isVersionKey(key, versionKey)) {
                continue;
            }
            Object value = defaultConfig.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            if (!currentConfig.contains(key)) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * Compares the full dotted path, so only top-level keys match; the two fixed names are treated
     * as version keys alongside the given one.
     */
    private static boolean isVersionKey(String key, String versionKey) {
        return key.equals(versionKey)
                || key.equals("config-version")
                || key.equals("messages-version");
    }

    /**
     * Joins at most five keys with ", " and appends " ..." when more remain; seven keys give five
     * names followed by " ...".
     */
    private static String previewMissingKeys(Set<String> keys) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String key : keys) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(key);
            // i counts the keys already written, so the loop stops after the fifth one.
            if (++i >= 5) {
                if (keys.size() > i) {
                    sb.append(" ...");
                }
                break;
            }
        }
        return sb.toString();
    }

    private static void logUpdated(JavaPlugin plugin, MessageManager messageManager, File configFile,
            int targetVersion, String reason) {
        plugin.getLogger().info(logMessage(messageManager, "config-updated",
                "配置文件 {file} 已更新至版本 {version}",
                "file", configFile.getName(), "version", String.valueOf(targetVersion)) + " (" + reason + ")");
    }

    /**
     * With no MessageManager the local fallback text is formatted; otherwise the manager's text
     * for key is used and the fallback is ignored.
     */
    private static String logMessage(MessageManager messageManager, String key, String fallback, Object... params) {
        if (messageManager == null) {
            return formatFallback(fallback, params);
        }
        return messageManager.getLogMessage(key, params);
    }

    /**
     * params are read as name/value pairs, so ("file", "config.yml") turns "{file}" into
     * "config.yml"; an unpaired trailing name is ignored.
     */
    private static String formatFallback(String message, Object... params) {
        if (params == null) {
            return message;
        }
        String result = message;
        for (int i = 0; i + 1 < params.length; i += 2) {
            result = result.replace("{" + params[i] + "}", String.valueOf(params[i + 1]));
        }
        return result;
    }

    /**
     * Keeps the user's text line for line and only rewrites the version line and inserts missing
     * template blocks. Every edit is recorded against indexes in the original currentLines and
     * applied in one pass at the end, so planned indexes never shift while other blocks are being
     * planned.
     */
    private static String mergeYamlTextPreservingUserComments(String currentText,
            FileConfiguration currentConfig, String defaultText, FileConfiguration defaultConfig,
            String versionKey, int targetVersion) {
        List<String> currentLines = splitLines(currentText.replace("\r\n", "\n").replace('\r', '\n'));
        List<String> defaultLines = splitLines(defaultText.replace("\r\n", "\n").replace('\r', '\n'));
        Map<String, YamlNode> currentNodes = parseYamlNodes(currentLines);
        Map<String, YamlNode> defaultNodes = parseYamlNodes(defaultLines);

        // replaceLines swaps a line for new lines, skipLines drops a line, insertBefore puts lines
        // ahead of an index, and appendAtEnd goes after the last line.
        Map<Integer, List<String>> replaceLines = new HashMap<>();
        Set<Integer> skipLines = new HashSet<>();
        Map<Integer, List<String>> insertBefore = new HashMap<>();
        List<String> appendAtEnd = new ArrayList<>();

        YamlNode currentVersionNode = findVersionNode(currentNodes, versionKey);
        if (currentVersionNode != null) {
            // The version line keeps its indent and key and gets the target value; more deeply
            // indented continuation lines below it are dropped, so a multi-line value collapses to
            // one line.
            replaceLines.put(currentVersionNode.lineIndex,
                    Collections.singletonList(spaces(currentVersionNode.indent)
                            + currentVersionNode.key + ": " + targetVersion));
            int versionBlockEnd = findValueBlockEnd(currentLines, currentVersionNode.lineIndex, currentVersionNode.indent);
            for (int i = currentVersionNode.lineIndex + 1; i < versionBlockEnd; i++) {
                skipLines.add(i);
            }
        }

        // A whole missing section is inserted as one block with its comments instead of leaf by
        // leaf.
        Set<String> missingPaths = findTopMissingTemplatePaths(defaultConfig, currentConfig, defaultNodes, versionKey);
        // With no version line in the user text, the template's top-level version block is
        // inserted like any other missing block; if the template has none either, a plain "key:
        // version" line is appended at the end.
        if (currentVersionNode == null) {
            String defaultVersionPath = findVersionPath(defaultNodes, versionKey);
            if (defaultVersionPath != null) {
                missingPaths.add(defaultVersionPath);
            } else {
                appendAtEnd.add(versionKey + ": " + targetVersion);
            }
        }

        // Each missing path is copied from the template together with its leading comments,
        // re-indented under the user's parent and placed before the next sibling that exists or at
        // the end of the parent's section.
        for (String missingPath : missingPaths) {
            YamlNode defaultNode = defaultNodes.get(missingPath);
            if (defaultNode == null) {
                continue;
            }
            List<String> block = extractTemplateBlock(defaultLines, defaultNode);
            if (block.isEmpty()) {
                continue;
            }
            String parentPath = parentPath(missingPath);
            YamlNode currentParent = parentPath == null ? null : currentNodes.get(parentPath);
            // Example: the template nests the block under a parent at 4 spaces with the key at 6,
            // and the user's parent is at 2, so the desired indent is 4 and every line moves left
            // by 2.
            int desiredIndent = currentParent == null ? 0 : currentParent.indent + INDENT_STEP;
            block = shiftYamlBlockIndent(block, defaultNode.indent, desiredIndent);

            // An index at or past the end means there is no later line to insert before, so the
            // block goes to the end of the file.
            int insertIndex = findPreferredInsertionIndex(currentLines, currentNodes, defaultNodes, missingPath);
            if (insertIndex >= currentLines.size()) {
                appendMissingBlock(appendAtEnd, block);
            } else {
                // Several blocks aimed at the same index are kept in the order they were planned.
                List<String> pending = insertBefore.computeIfAbsent(insertIndex, k -> new ArrayList<>());
                appendMissingBlock(pending, block);
            }
        }

        StringBuilder out = new StringBuilder();
        // Inserted lines come before the line at their index even when that line is skipped or
        // replaced.
        for (int i = 0; i < currentLines.size(); i++) {
            appendLines(out, insertBefore.get(i));
            if (skipLines.contains(i)) {
                continue;
            }
            List<String> replacement = replaceLines.get(i);
            if (replacement != null) {
                appendLines(out, replacement);
            } else {
                out.append(currentLines.get(i)).append('\n');
            }
        }
        // Blocks aimed exactly at the end of the file are written before the unconditional
        // appends.
        appendLines(out, insertBefore.get(currentLines.size()));
        appendLines(out, appendAtEnd);
        return trimTrailingBlankLines(out.toString());
    }

    /**
     * Separates blocks with blank lines: one before the block when the previous pending line and
     * the block's first line both have text, and one after it unless it already ends blank. The
     * caller skips empty blocks, so block.get(0) always exists.
     */
    private static void appendMissingBlock(List<String> target, List<String> block) {
        if (!target.isEmpty() && !target.get(target.size() - 1).trim().isEmpty()
                && !block.get(0).trim().isEmpty()) {
            target.add("");
        }
        target.addAll(block);
        if (!target.isEmpty() && !target.get(target.size() - 1).trim().isEmpty()) {
            target.add("");
        }
    }

    /**
     * Turns missing leaves into the shallowest missing template paths and keeps the set minimal,
     * so no member lies under another. If the template has a.b.c and a.b.d and the user lacks "a",
     * both leaves map to "a", which is added once; if the user has "a" but not "a.b", both map to
     * "a.b".
     */
    private static Set<String> findTopMissingTemplatePaths(FileConfiguration defaultConfig,
            FileConfiguration currentConfig, Map<String, YamlNode> defaultNodes, String versionKey) {
        Set<String> topMissing = new LinkedHashSet<>();
        for (String key : defaultConfig.getKeys(true)) {
            if (isVersionKey(key, versionKey)) {
                continue;
            }
            Object value = defaultConfig.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            if (currentConfig.contains(key)) {
                continue;
            }
            String missingPrefix = highestMissingPrefix(key, currentConfig, defaultNodes);
            // A null prefix means no part of the path is both missing from the user config and
            // present as a parsed template line, so that leaf is not inserted by this route.
            if (missingPrefix == null || hasAncestorInSet(missingPrefix, topMissing)) {
                continue;
            }
            removeDescendants(missingPrefix, topMissing);
            topMissing.add(missingPrefix);
        }
        return topMissing;
    }

    /**
     * Builds the prefixes of leafKey from the root down and returns the first one the user config
     * lacks and the template text has as a key line; for "a.b.c" with the user having "a", the
     * result is "a.b".
     */
    private static String highestMissingPrefix(String leafKey, FileConfiguration currentConfig,
            Map<String, YamlNode> defaultNodes) {
        String[] parts = leafKey.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                prefix.append('.');
            }
            prefix.append(parts[i]);
            String path = prefix.toString();
            if (!currentConfig.contains(path) && defaultNodes.containsKey(path)) {
                return path;
            }
        }
        if (defaultNodes.containsKey(leafKey)) {
            return leafKey;
        }
        return null;
    }

    /**
     * Walks up one segment at a time with parentPath until it reaches the top.
     */
    private static boolean hasAncestorInSet(String path, Set<String> set) {
        String parent = parentPath(path);
        while (parent != null) {
            if (set.contains(parent)) {
                return true;
            }
            parent = parentPath(parent);
        }
        return false;
    }

    /**
     * The trailing dot in the prefix means ancestor "a" removes "a.b" but leaves "ab.c" alone.
     */
    private static void removeDescendants(String ancestor, Set<String> set) {
        String prefix = ancestor + ".";
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }

    /**
     * Returns null for a null path, a top-level path, or a path whose only dot is at index 0.
     */
    private static String parentPath(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        return path.substring(0, dot);
    }

    /**
     * Returns the first top-level version key found, in file order since the map is a
     * LinkedHashMap; nested keys with a version name are ignored.
     */
    private static YamlNode findVersionNode(Map<String, YamlNode> nodes, String versionKey) {
        for (Map.Entry<String, YamlNode> entry : nodes.entrySet()) {
            String path = entry.getKey();
            if (path.indexOf('.') == -1 && isVersionKey(path, versionKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Same search as findVersionNode, but returns the path instead of the node.
     */
    private static String findVersionPath(Map<String, YamlNode> nodes, String versionKey) {
        for (String path : nodes.keySet()) {
            if (path.indexOf('.') == -1 && isVersionKey(path, versionKey)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Takes the comments above the node, the node and its children, stopping before the comments
     * that belong to the next key at the same or a lower depth, then trims blank lines from both
     * ends.
     */
    private static List<String> extractTemplateBlock(List<String> lines, YamlNode node) {
        int blockStart = findTemplateBlockStart(lines, node.lineIndex);
        int blockEnd = findTemplateBlockEnd(lines, node.lineIndex, node.indent);
        List<String> block = new ArrayList<>();
        for (int i = blockStart; i < blockEnd && i < lines.size(); i++) {
            block.add(lines.get(i));
        }
        while (!block.isEmpty() && block.get(0).trim().isEmpty()) {
            block.remove(0);
        }
        while (!block.isEmpty() && block.get(block.size() - 1).trim().isEmpty()) {
            block.remove(block.size() - 1);
        }
        return block;
    }

    private static int findTemplateBlockStart(List<String> lines, int lineIndex) {
        int start = findLeadingCommentStart(lines, lineIndex);
        if (start == 0 && lineIndex > 0) {
            for (int i = lineIndex - 1; i >= 0; i--) {
                if (lines.get(i).trim().isEmpty()) {
                    start = i + 1;
                    break;
                }
            }
        }
        return start;
    }

    /**
     * The block ends at the first later key line at the same or a lower indent, then moves back
     * over that key's leading comments and blank lines so they stay with it; a block that runs to
     * the end of the file ends at size.
     */
    private static int findTemplateBlockEnd(List<String> lines, int lineIndex, int indent) {
        int end = lines.size();
        for (int i = lineIndex + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int lineIndent = getIndent(line);
            String stripped = line.substring(lineIndent);
            if (lineIndent <= indent && findKeyColon(stripped) > 0) {
                end = i;
                break;
            }
        }
        if (end == lines.size()) {
            return lines.size();
        }
        return findLeadingCommentStart(lines, end);
    }

    /**
     * Returns the topmost index of the unbroken run of blank and comment lines just above
     * lineIndex, or lineIndex itself when the line before it has content.
     */
    private static int findLeadingCommentStart(List<String> lines, int lineIndex) {
        int start = lineIndex;
        for (int i = lineIndex - 1; i >= 0; i--) {
            String trimmed = lines.get(i).trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                start = i;
            } else {
                break;
            }
        }
        return start;
    }

    /**
     * Adds delta to the indent of every non-blank line, comments included, clamping at 0; blank
     * lines are kept as they are, and a zero delta returns the same list.
     */
    private static List<String> shiftYamlBlockIndent(List<String> block, int defaultIndent, int desiredIndent) {
        int delta = desiredIndent - defaultIndent;
        if (delta == 0) {
            return block;
        }
        List<String> shifted = new ArrayList<>();
        for (String line : block) {
            if (line.trim().isEmpty()) {
                shifted.add(line);
                continue;
            }
            int indent = getIndent(line);
            int newIndent = Math.max(0, indent + delta);
            shifted.add(spaces(newIndent) + line.substring(indent));
        }
        return shifted;
    }

    /**
     * Prefers placing the block above the first template sibling after this path that also exists
     * in the user text, above that sibling's comments so they stay attached to it. Otherwise it
     * uses the end of the user's parent section, again above any comments that lead the next key,
     * and for a top-level path with no later sibling, the end of the file.
     */
    private static int findPreferredInsertionIndex(List<String> lines, Map<String, YamlNode> currentNodes,
            Map<String, YamlNode> defaultNodes, String missingPath) {
        String parentPath = parentPath(missingPath);
        YamlNode currentParent = parentPath == null ? null : currentNodes.get(parentPath);
        YamlNode defaultNode = defaultNodes.get(missingPath);

        String nextSiblingPath = findNextExistingTemplateSibling(
                defaultNodes, currentNodes, parentPath, defaultNode == null ? -1 : defaultNode.lineIndex);
        if (nextSiblingPath != null) {
            YamlNode siblingNode = currentNodes.get(nextSiblingPath);
            if (siblingNode != null) {
                return findLeadingCommentStart(lines, siblingNode.lineIndex);
            }
        }

        if (currentParent == null) {
            return lines.size();
        }
        int sectionEnd = findSectionEndIndex(lines, currentParent.lineIndex, currentParent.indent);
        // When the section runs to the end of the file there is no following key, so the end index
        // is used as is.
        return sectionEnd < lines.size() ? findLeadingCommentStart(lines, sectionEnd) : sectionEnd;
    }

    /**
     * Picks the sibling with the smallest template line after afterDefaultLine among direct
     * children of parentPath that also appear in the user's parsed text.
     */
    private static String findNextExistingTemplateSibling(Map<String, YamlNode> defaultNodes,
            Map<String, YamlNode> currentNodes, String parentPath, int afterDefaultLine) {
        String bestPath = null;
        int bestLine = Integer.MAX_VALUE;
        for (Map.Entry<String, YamlNode> entry : defaultNodes.entrySet()) {
            String path = entry.getKey();
            YamlNode node = entry.getValue();
            if (node.lineIndex <= afterDefaultLine) {
                continue;
            }
            if (!isImmediateChildOf(path, parentPath)) {
                continue;
            }
            if (!currentNodes.containsKey(path)) {
                continue;
            }
            if (node.lineIndex < bestLine) {
                bestLine = node.lineIndex;
                bestPath = path;
            }
        }
        return bestPath;
    }

    /**
     * A null or empty parent matches top-level paths; for parent "a", "a.b" matches while "a.b.c"
     * and "ab" do not.
     */
    private static boolean isImmediateChildOf(String path, String parentPath) {
        if (parentPath == null || parentPath.isEmpty()) {
            return path.indexOf('.') == -1;
        }
        if (!path.startsWith(parentPath + ".")) {
            return false;
        }
        String rest = path.substring(parentPath.length() + 1);
        return rest.indexOf('.') == -1;
    }

    /**
     * Uses the template text as the base: each template leaf that the user config holds gets its
     * line rewritten with the user's value, version keys get the target version, and template-only
     * keys keep their default lines. User keys with no template line are then grouped and inserted
     * near their nearest template ancestor.
     */
    private static String mergeYamlText(String defaultText, FileConfiguration defaultConfig,
            FileConfiguration currentConfig, String versionKey, int targetVersion) {
        String normalized = defaultText.replace("\r\n", "\n").replace('\r', '\n');
        List<String> lines = splitLines(normalized);
        Map<String, YamlNode> templateNodes = parseYamlNodes(lines);
        Map<Integer, List<String>> replaceLines = new HashMap<>();
        Set<Integer> skipLines = new HashSet<>();
        Set<String> replacedPaths = new HashSet<>();

        for (Map.Entry<String, YamlNode> entry : templateNodes.entrySet()) {
            String path = entry.getKey();
            YamlNode node = entry.getValue();
            Object value;
            if (isVersionKey(path, versionKey)) {
                value = targetVersion;
            } else if (currentConfig.contains(path) && !currentConfig.isConfigurationSection(path)) {
                value = currentConfig.get(path);
                if (value == null) {
                    continue;
                }
            } else {
                continue;
            }
            if (value instanceof ConfigurationSection) {
                continue;
            }
            // The new block can span several lines for a list or map, so the old value's
            // continuation lines are marked as skipped.
            List<String> block = buildYamlNodeBlock(node.key, value, node.indent);
            replaceLines.put(node.lineIndex, block);
            int valueEnd = findValueBlockEnd(lines, node.lineIndex, node.indent);
            for (int i = node.lineIndex + 1; i < valueEnd; i++) {
                skipLines.add(i);
            }
            replacedPaths.add(path);
        }

        // Gathers user leaves that have no template line, grouped by their nearest template
        // ancestor.
        Map<String, LinkedHashMap<String, Object>> groups = collectUnknownValues(
                currentConfig, templateNodes, replacedPaths, versionKey);
        Map<Integer, List<String>> insertBefore = new HashMap<>();
        List<String> appendAtEnd = new ArrayList<>();

        for (Map.Entry<String, LinkedHashMap<String, Object>> entry : groups.entrySet()) {
            String parentPath = entry.getKey();
            LinkedHashMap<String, Object> values = entry.getValue();
            if (values.isEmpty()) {
                continue;
            }
            int indent;
            int insertIndex;
            // Root values and groups whose parent has no template line go to the end at indent 0;
            // a parent with key children gets the values after its section, and one without gets
            // them right after its own line.
            if (ROOT_GROUP.equals(parentPath)) {
                indent = 0;
                insertIndex = lines.size();
            } else {
                YamlNode parentNode = templateNodes.get(parentPath);
                if (parentNode == null) {
                    indent = 0;
                    insertIndex = lines.size();
                } else {
                    indent = parentNode.indent + INDENT_STEP;
                    if (hasRealChildNode(lines, parentNode.lineIndex, parentNode.indent)) {
                        insertIndex = findSectionEndIndex(lines, parentNode.lineIndex, parentNode.indent);
                    } else {
                        insertIndex = parentNode.lineIndex + 1;
                    }
                }
            }
            List<String> block = serializeYamlMap(values, indent);
            if (!block.isEmpty()) {
                // A trailing blank line separates the inserted group from what follows.
                block.add("");
            }
            if (insertIndex >= lines.size()) {
                appendAtEnd.addAll(block);
            } else {
                List<String> pending = insertBefore.computeIfAbsent(insertIndex, k -> new ArrayList<>());
                pending.addAll(block);
            }
        }

        // Same single output pass as in mergeYamlTextPreservingUserComments: inserts first, then
        // skip, replace or copy each template line.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            appendLines(out, insertBefore.get(i));
            if (skipLines.contains(i)) {
                continue;
            }
            List<String> replacement = replaceLines.get(i);
            if (replacement != null) {
                appendLines(out, replacement);
            } else {
                out.append(lines.get(i)).append('\n');
            }
        }
        appendLines(out, insertBefore.get(lines.size()));
        appendLines(out, appendAtEnd);
        return trimTrailingBlankLines(out.toString());
    }

    /**
     * The -1 limit keeps empty parts, and the single empty piece after a final newline is then
     * dropped: "a\nb\n" gives [a, b], "a\n\n" gives [a, ""], and "" gives an empty list.
     */
    private static List<String> splitLines(String text) {
        String[] parts = text.split("\n", -1);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1 && parts[i].isEmpty()) {
                continue;
            }
            lines.add(parts[i]);
        }
        return lines;
    }

    /**
     * Maps each dotted key path to the line where it appears, in file order. The depth is indent /
     * 2; the stack is cut to that depth, padded with "" for skipped levels, and the key is set at
     * the depth, with joinPath ignoring the padding. With "a:" at 0 followed by "  b:" at 2 the
     * path is "a.b"; a later "c: 1" at 0 empties the stack and gives "c". Lines starting with "-"
     * are skipped, so keys inside list items never become nodes.
     */
    private static Map<String, YamlNode> parseYamlNodes(List<String> lines) {
        Map<String, YamlNode> nodes = new LinkedHashMap<>();
        List<String> stack = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }
            int indent = getIndent(line);
            String stripped = line.substring(indent);
            int colon = findKeyColon(stripped);
            if (colon <= 0) {
                continue;
            }
            String key = unquoteYamlKey(stripped.substring(0, colon).trim());
            if (key.isEmpty()) {
                continue;
            }
            int level = indent / INDENT_STEP;
            while (stack.size() > level) {
                stack.remove(stack.size() - 1);
            }
            while (stack.size() < level) {
                stack.add("");
            }
            if (stack.size() == level) {
                stack.add(key);
            } else {
                stack.set(level, key);
            }
            String path = joinPath(stack);
            if (path.isEmpty()) {
                continue;
            }
            // A repeated path overwrites the earlier node, keeping the later line while the
            // LinkedHashMap keeps its first position.
            nodes.put(path, new YamlNode(path, key, i, indent));
        }
        return nodes;
    }

    /**
     * Returns the first colon outside single or double quotes, or -1 if there is none or a "#"
     * outside quotes comes first; for "'a:b': 1" it returns the colon after the closing quote.
     */
    private static int findKeyColon(String stripped) {
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < stripped.length(); i++) {
            char c = stripped.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == ':' && !inSingle && !inDouble) {
                return i;
            } else if (c == '#' && !inSingle && !inDouble) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Strips one pair of matching outer quotes; inner escapes or doubled quotes are left as
     * written.
     */
    private static String unquoteYamlKey(String key) {
        if (key.length() >= 2) {
            char first = key.charAt(0);
            char last = key.charAt(key.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                return key.substring(1, key.length() - 1);
            }
        }
        return key;
    }

    /**
     * Joins the non-empty stack entries with dots, so padding entries for skipped depths add no
     * empty segments.
     */
    private static String joinPath(List<String> stack) {
        StringBuilder sb = new StringBuilder();
        for (String part : stack) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Returns the index just past the unbroken run of more deeply indented lines after lineIndex,
     * stopping at the first blank or comment line. For "list:" at 0 followed by "  - a", "  - b"
     * and "next: 1", it returns the index of "next: 1"; list items at the same indent as their key
     * are not counted.
     */
    private static int findValueBlockEnd(List<String> lines, int lineIndex, int indent) {
        int i = lineIndex + 1;
        for (; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                break;
            }
            int childIndent = getIndent(line);
            if (childIndent <= indent) {
                break;
            }
        }
        return i;
    }

    /**
     * True if a key line deeper than the parent comes before the next key line at or above the
     * parent's indent; blank, comment and list-item lines, and lines with no key colon, neither
     * end the search nor count.
     */
    private static boolean hasRealChildNode(List<String> lines, int lineIndex, int parentIndent) {
        for (int i = lineIndex + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }
            int indent = getIndent(line);
            String stripped = line.substring(indent);
            int colon = findKeyColon(stripped);
            if (indent <= parentIndent && colon > 0) {
                return false;
            }
            if (indent > parentIndent && colon > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the next key line at or above the parent's indent, skipping comments,
     * blanks and list items, or lines.size() when the section runs to the end.
     */
    private static int findSectionEndIndex(List<String> lines, int lineIndex, int parentIndent) {
        for (int i = lineIndex + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }
            int indent = getIndent(line);
            String stripped = line.substring(indent);
            int colon = findKeyColon(stripped);
            if (indent <= parentIndent && colon > 0) {
                return i;
            }
        }
        return lines.size();
    }

    /**
     * Each user leaf with no template line is stored under its nearest template ancestor by
     * relative path. If the user has "a.x.y: 5" and the template has "a" but not "a.x", the group
     * "a" gets {x: {y: 5}}; with no ancestor the full path goes under ROOT_GROUP.
     */
    private static Map<String, LinkedHashMap<String, Object>> collectUnknownValues(
            FileConfiguration currentConfig, Map<String, YamlNode> templateNodes,
            Set<String> replacedPaths, String versionKey) {
        Map<String, LinkedHashMap<String, Object>> groups = new LinkedHashMap<>();
        for (String path : currentConfig.getKeys(true)) {
            if (isVersionKey(path, versionKey)) {
                continue;
            }
            if (replacedPaths.contains(path)) {
                continue;
            }
            if (templateNodes.containsKey(path)) {
                continue;
            }
            Object value = currentConfig.get(path);
            // Sections are skipped because their leaves appear separately in getKeys(true).
            if (value == null || value instanceof ConfigurationSection || currentConfig.isConfigurationSection(path)) {
                continue;
            }
            String ancestor = findNearestTemplateAncestor(path, templateNodes);
            String groupKey = ancestor == null ? ROOT_GROUP : ancestor;
            String relativePath = ancestor == null ? path : path.substring(ancestor.length() + 1);
            if (relativePath.isEmpty()) {
                continue;
            }
            LinkedHashMap<String, Object> root = groups.computeIfAbsent(groupKey, k -> new LinkedHashMap<>());
            putNestedValue(root, relativePath, value);
        }
        return groups;
    }

    /**
     * Drops the last segment repeatedly and returns the first shorter path with a template line;
     * the path itself is never checked, and a top-level path yields null.
     */
    private static String findNearestTemplateAncestor(String path, Map<String, YamlNode> templateNodes) {
        int lastDot = path.lastIndexOf('.');
        while (lastDot > 0) {
            String ancestor = path.substring(0, lastDot);
            if (templateNodes.containsKey(ancestor)) {
                return ancestor;
            }
            lastDot = ancestor.lastIndexOf('.');
        }
        return null;
    }

    /**
     * Creates an intermediate LinkedHashMap for each segment but the last, replacing any non-map
     * value found there, and puts the value at the last segment; empty segments are skipped.
     */
    private static void putNestedValue(LinkedHashMap<String, Object> root, String relativePath, Object value) {
        String[] parts = relativePath.split("\\.");
        LinkedHashMap<String, Object> current = root;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }
            if (i == parts.length - 1) {
                current.put(part, value);
                continue;
            }
            Object next = current.get(part);
            if (!(next instanceof LinkedHashMap)) {
                next = new LinkedHashMap<String, Object>();
                current.put(part, next);
            }
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> nextMap = (LinkedHashMap<String, Object>) next;
            current = nextMap;
        }
    }

    private static List<String> buildYamlNodeBlock(String key, Object value, int indent) {
        // Thin wrapper so template-line rewrites and map entries share buildYamlValueBlock.
        return buildYamlValueBlock(key, value, indent);
    }

    /**
     * Lists are written one item per line, each as a scalar or a map, and an empty list is written
     * as "[]".
     */
    private static List<String> buildYamlValueBlock(String key, Object value, int indent) {
        List<String> lines = new ArrayList<>();
        String indentStr = spaces(indent);
        // A map value becomes a bare "key:" line with its entries serialized two spaces deeper.
        if (value instanceof Map) {
            lines.add(indentStr + key + ":");
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) value;
            lines.addAll(serializeYamlMap(map, indent + INDENT_STEP));
            return lines;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                lines.add(indentStr + key + ": []");
            } else {
                lines.add(indentStr + key + ":");
                for (Object item : list) {
                    if (item instanceof Map && !((Map<?, ?>) item).isEmpty()) {
                        // A map item keeps its keys: the first goes on the dash line, the others
                        // line up below it.
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<String, Object> itemMap = new LinkedHashMap<>((Map<String, Object>) item);
                        // With indent 2 and the item {a: 1, b: 2}, the entries are serialized at 6
                        // spaces and the first is rewritten to "    - a: 1", which lines "b: 2" up
                        // under "a".
                        List<String> itemLines = serializeYamlMap(itemMap, indent + INDENT_STEP + 2);
                        itemLines.set(0, spaces(indent + INDENT_STEP) + "- "
                                + itemLines.get(0).substring(indent + INDENT_STEP + 2));
                        lines.addAll(itemLines);
                        continue;
                    }
                    lines.add(spaces(indent + INDENT_STEP) + "- " + formatYamlScalar(item));
                }
            }
            return lines;
        }
        lines.add(indentStr + key + ": " + formatYamlScalar(value));
        return lines;
    }

    /**
     * A nested LinkedHashMap becomes a "key:" line plus its entries one level deeper; any other
     * value, including other Map types, goes through buildYamlValueBlock.
     */
    private static List<String> serializeYamlMap(LinkedHashMap<String, Object> map, int indent) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof LinkedHashMap) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, Object> nested = (LinkedHashMap<String, Object>) value;
                lines.add(spaces(indent) + entry.getKey() + ":");
                lines.addAll(serializeYamlMap(nested, indent + INDENT_STEP));
            } else {
                lines.addAll(buildYamlValueBlock(entry.getKey(), value, indent));
            }
        }
        return lines;
    }

    /**
     * Numbers and booleans are written as they are. Strings are single-quoted only when needed,
     * with inner quotes doubled, so it's becomes 'it''s'. A string with a line break is
     * double-quoted with escapes, since a single-quoted one would read the break back as a space.
     */
    private static String formatYamlScalar(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        String str = String.valueOf(value);
        if (str.indexOf('\n') >= 0 || str.indexOf('\r') >= 0) {
            // Backslashes are doubled first so that the escapes added afterwards are not doubled
            // again; "a\nb" becomes "a\\nb" inside double quotes.
            return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    .replace("\r", "\\r") + "\"";
        }
        if (needsYamlQuotes(str)) {
            return "'" + str.replace("'", "''") + "'";
        }
        return str;
    }

    /**
     * Quotes are added for empty strings, the words true/false/yes/no/on/off/null/~ in any case,
     * and leading or trailing spaces. They are also added for a leading YAML indicator character,
     * digit, '.' or '+', which could read back as a number, or any colon, '#', quote, comma,
     * bracket, brace or '*' anywhere in the string.
     */
    private static boolean needsYamlQuotes(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        // Lowercasing makes the keyword check case-insensitive, so "Yes" and "NULL" are quoted
        // too.
        String lower = str.toLowerCase();
        if (lower.equals("true") || lower.equals("false") || lower.equals("null") || lower.equals("~")
                || lower.equals("yes") || lower.equals("no") || lower.equals("on") || lower.equals("off")) {
            return true;
        }
        if (str.startsWith(" ") || str.endsWith(" ")) {
            return true;
        }
        char first = str.charAt(0);
        if (first == '-' || first == '?' || first == ':' || first == '@' || first == '&' || first == '*'
                || first == '!' || first == '%' || first == '`' || first == '[' || first == ']' || first == '{'
                || first == '}' || first == '>' || first == '|' || first == '.' || first == '+'
                || Character.isDigit(first)) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ':' || c == '#' || c == '\'' || c == '"' || c == ',' || c == '[' || c == ']' || c == '{'
                    || c == '}' || c == '*') {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts null so map lookups for indexes with no entry can be passed straight in.
     */
    private static void appendLines(StringBuilder out, List<String> lines) {
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            out.append(line).append('\n');
        }
    }

    /**
     * Removes trailing newlines, carriage returns, spaces and tabs, so trailing spaces on the last
     * line also go.
     */
    private static String trimTrailingBlankLines(String text) {
        int end = text.length();
        while (end > 0) {
            char c = text.charAt(end - 1);
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
                end--;
            } else {
                break;
            }
        }
        return text.substring(0, end);
    }

    /**
     * Null or empty text becomes a single newline.
     */
    private static String ensureTrailingNewline(String text) {
        if (text == null || text.isEmpty()) {
            return "\n";
        }
        return text.endsWith("\n") ? text : text + "\n";
    }

    /**
     * Counts leading spaces only; a tab stops the count.
     */
    private static int getIndent(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    private static String spaces(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * A parsed key line: its dotted path, its key as written without outer quotes, its index in
     * the line list it came from, and its indent in spaces.
     */
    private static final class YamlNode {
        private final String path;
        private final String key;
        private final int lineIndex;
        private final int indent;

        private YamlNode(String path, String key, int lineIndex, int indent) {
            this.path = path;
            this.key = key;
            this.lineIndex = lineIndex;
            this.indent = indent;
        }
    }
}
