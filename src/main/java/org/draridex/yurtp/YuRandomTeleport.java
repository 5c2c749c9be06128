/*
 * Main plugin class. On enable it loads config.yml with the bundled copy as defaults, runs the
 * versioned config update, then reloads config and messages so they see the updated file. It then
 * copies settings into fields, builds per-world settings and hooks a Vault economy. Last, it
 * registers the command, the API service, the PlaceholderAPI hook, the cancel listener and the
 * update checker. Other components read settings through getters and share the cooldown map and
 * pending-teleport set held here. loadConfigValues must run before loadWorldConfigs, because
 * per-world values fall back to the default fields it fills.
 */
package org.draridex.yurtp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yurtp.api.TeleportCancelReason;
import org.draridex.yurtp.api.YuRandomTeleportApi;
import org.draridex.yurtp.commands.RtpCommand;
import org.bstats.bukkit.Metrics;
import org.draridex.yurtp.listeners.TeleportCancelListener;
import org.draridex.yurtp.papi.PapiHook;
import org.draridex.yurtp.platform.PlatformScheduler;
import org.draridex.yurtp.platform.PlatformSchedulers;
import org.draridex.yurtp.service.TeleportStateStore;
import org.draridex.yurtp.service.YuRandomTeleportApiImpl;
import org.draridex.yurtp.utils.ConfigUpdater;
import org.draridex.yurtp.utils.MessageManager;
import org.draridex.yurtp.utils.SoundUtils;
import org.draridex.yurtp.utils.UpdateChecker;
import org.draridex.yurtp.utils.YamlUtils;

public final class YuRandomTeleport extends JavaPlugin {
    /**
     * Target version handed to ConfigUpdater.smartUpdate with the "config-version" key, both on
     * enable and on reload.
     */
    private static final int CONFIG_VERSION = 10;
    /**
     * These public link constants are only printed by logOfficialLinks in this class.
     */
    public static final String OFFICIAL_WIKI_URL = "https://wiki.plugin-author.example/plugins/items/yu-random-teleport/";
    public static final String OFFICIAL_MODRINTH_URL = "https://modrinth.com/plugin/yurtp";
    public static final String OFFICIAL_ISSUES_URL = "https://issues.plugin-author.example/YuRTPIssueReport";
    public static final String OFFICIAL_QQ_GROUP_URL = "https://community.plugin-author.example/qq-group";
    public static final String OFFICIAL_AFDIAN_URL = "https://sponsor.plugin-author.example/a/author";
    /**
     * Set at the very start of onEnable and cleared at the end of onDisable, so getInstance
     * returns null before enable and after disable.
     */
    private static YuRandomTeleport instance;
    
    
    /**
     * Read through mainConfig(), which loads it on first use; loadMainConfig replaces the whole
     * object.
     */
    private FileConfiguration mainConfig;
    
    
    /**
     * Left null when the economy is disabled in config or Vault is absent; callers must null-check
     * before charging.
     */
    private Economy economy;
    private MessageManager messageManager;
    /**
     * Concurrent map keyed by player UUID. Neither reloadPlugin nor onDisable clears it, so
     * entries survive a reload.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Rebuilt on every loadConfigValues. A non-empty whitelist takes precedence over this
     * blacklist in isWorldAllowed.
     */
    private Set<String> worldBlacklist;
    private Set<String> worldWhitelist;
    /**
     * Holds only worlds listed under "worlds"; any other world gets a fresh object built from the
     * default fields in getWorldConfig.
     */
    private Map<String, WorldConfig> worldConfigs;
    /**
     * Concurrent set so it can be touched from scheduler threads; cleared in onDisable.
     */
    private final Set<UUID> pendingTeleports = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private RtpCommand rtpCommand;
    private PlatformScheduler platformScheduler;
    /**
     * Final and created once, so it survives reloadPlugin and is the same store handed to the API
     * implementation.
     */
    private final TeleportStateStore teleportStateStore = new TeleportStateStore();
    private YuRandomTeleportApi api;
    /**
     * Final single hook; refreshPapiHook unregisters and re-registers this same object.
     */
    private final PapiHook papiHook = new PapiHook();
    private UpdateChecker updateChecker;

    /**
     * Default fields come from the "default" section, or from legacy top-level keys when that
     * section is missing. They are the fallbacks for every per-world value.
     */
    private int defaultMinRadius, defaultMaxRadius;
    private int defaultMinY, defaultMaxY;
    private boolean defaultCheckSafety;
    private boolean defaultAllowVoid;
    private boolean defaultAllowWater;
    private boolean defaultAllowLava;
    private int defaultMaxAttempts;
    private int defaultMinAirAbove;
    /**
     * The same List objects are placed into every WorldConfig that has no list of its own, so they
     * are shared by reference.
     */
    private List<String> defaultBlockedMaterials;
    private List<String> defaultAllowedMaterials;
    private boolean debug;
    /**
     * Global teleport price, also the fallback for each world's "cost" key.
     */
    private double cost;
    private int cooldownSeconds;
    private boolean cancelOnMove;
    private int waitSeconds;
    private List<String> commandsOnTeleport;
    private List<String> commandsOnSuccess;
    private List<String> commandsOnFail;

    /**
     * Plain holder with public mutable fields. Cached instances in worldConfigs are returned
     * directly, so changing a field affects later teleports until the next reload.
     */
    public static class WorldConfig {
        public int minRadius, maxRadius;
        public int minY, maxY;
        public boolean checkSafety;
        public boolean allowVoid;
        public boolean allowWater;
        public boolean allowLava;
        public int maxAttempts;
        public List<String> blockedMaterials;
        public List<String> allowedMaterials;
        public int minAirAbove;
        public double cost;
    }

    /**
     * Loads lazily only when null; after that it returns the cached object even if the file
     * changed, until loadMainConfig runs again.
     */
    public FileConfiguration mainConfig() {
        if (mainConfig == null) {
            loadMainConfig();
        }
        return mainConfig;
    }

    /**
     * Reads config.yml from the data folder and attaches the bundled resource as defaults when it
     * exists, so lookups can fall back to the shipped values for keys missing from the file.
     */
    public void loadMainConfig() {
        File configFile = new File(getDataFolder(), "config.yml");
        mainConfig = YamlUtils.safeLoadConfiguration(configFile);
        FileConfiguration defaults = YamlUtils.loadResourceConfiguration(this, "config.yml");
        if (defaults != null) {
            mainConfig.setDefaults(defaults);
        }
    }

    @Override
    public void onEnable() {
        // Set first so objects built later in this method can reach the plugin through
        // getInstance.
        instance = this;
        platformScheduler = PlatformSchedulers.create(this);

        File messagesFile = new File(getDataFolder(), "messages.yml");
        File configFile = new File(getDataFolder(), "config.yml");
        // The first load and message manager exist only so smartUpdate has a message manager for
        // its logging.
        loadMainConfig();
        this.messageManager = createMessageManager(messagesFile);
        ConfigUpdater.smartUpdate(this, configFile, "config.yml", "config-version", CONFIG_VERSION, messageManager);
        // Loading again after the update makes the config and the message manager reflect the
        // rewritten file.
        loadMainConfig();
        this.messageManager = createMessageManager(messagesFile);

        SoundUtils.init(this);

        // bStats
        int pluginId = 30589;
        new Metrics(this, pluginId);
        
        // Fixed order: default fields first, then world configs that fall back to them, then
        // commands. Economy comes last because its log line prints the loaded cost.
        loadConfigValues();
        loadWorldConfigs();
        loadCommands();
        setupEconomy();

        // One RtpCommand instance serves as executor, tab completer and API backend. getCommand
        // returns null if "yurtp" is not declared in the plugin descriptor.
        this.rtpCommand = new RtpCommand(this);
        getCommand("yurtp").setExecutor(rtpCommand);
        getCommand("yurtp").setTabCompleter(rtpCommand);

        this.api = new YuRandomTeleportApiImpl(this, rtpCommand, teleportStateStore);
        // Registered with the Bukkit services manager so other plugins can look up the API;
        // unregisterAll in onDisable removes it.
        getServer().getServicesManager().register(YuRandomTeleportApi.class, api, this, ServicePriority.Normal);
        refreshPapiHook();

        Bukkit.getPluginManager().registerEvents(new TeleportCancelListener(this), this);

        getLogger().info(messageManager.getLogMessage("plugin-enabled"));
        logOfficialLinks();
        // Started last so it uses the message manager and debug flag already loaded above.
        refreshUpdateChecker();
    }

    /**
     * Prints a fixed banner with the public link constants to the server log on each enable.
     */
    private void logOfficialLinks() {
        getLogger().info("==================== YuRandomTeleport ====================");
        getLogger().info("官方文档 Wiki: " + OFFICIAL_WIKI_URL);
        getLogger().info("Modrinth 下载: " + OFFICIAL_MODRINTH_URL);
        getLogger().info("Bug / Issue 反馈: " + OFFICIAL_ISSUES_URL);
        getLogger().info("官方 QQ 交流群: " + OFFICIAL_QQ_GROUP_URL);
        getLogger().info("赞助作者 / 爱发电: " + OFFICIAL_AFDIAN_URL);
        getLogger().info("==========================================================");
    }

    /**
     * Shuts down in roughly the reverse order of setup: stops the update checker, unhooks
     * placeholders, removes services, cancels scheduled tasks and drops pending teleports.
     */
    @Override
    public void onDisable() {
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
        papiHook.unregister();
        getServer().getServicesManager().unregisterAll(this);
        if (platformScheduler != null) {
            platformScheduler.cancelAll();
        }
        pendingTeleports.clear();
        if (messageManager != null) {
            getLogger().info(messageManager.getLogMessage("plugin-disabled"));
        } else {
            getLogger().info("YuRandomTeleport 已禁用");
        }
        instance = null;
    }

    /**
     * Does nothing before the command object exists, for example if enable failed early.
     */
    public void cancelCountdown(UUID playerId) {
        if (rtpCommand != null) {
            rtpCommand.cancelCountdown(playerId);
        }
    }

    /**
     * Returns false when the command was never created; otherwise it returns whatever the command
     * reports.
     */
    public boolean cancelTeleport(Player player, TeleportCancelReason reason, boolean notify) {
        return rtpCommand != null && rtpCommand.cancelTeleport(player, reason, notify);
    }

    /**
     * Three outcomes: disabled in config, Vault missing, or the registered provider is used. Each
     * early return sets economy to null.
     */
    private void setupEconomy() {
        if (!mainConfig().getBoolean("economy.enabled", false)) {
            getLogger().info(messageManager.getLogMessage("economy-disabled"));
            economy = null;
            return;
        }
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning(messageManager.getLogMessage("vault-not-found"));
            getLogger().warning(messageManager.getLogMessage("vault-install-hint"));
            economy = null;
            return;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            economy = rsp.getProvider();
        }
        if (economy == null) {
            getLogger().warning(messageManager.getLogMessage("vault-no-economy-provider"));
            getLogger().warning(messageManager.getLogMessage("vault-provider-hint"));
        } else {
            // Cost is formatted to two decimals, e.g. 12.5 is logged as "12.50".
            getLogger().info(messageManager.getLogMessage("economy-hooked", "provider", economy.getName(), "cost", String.format("%.2f", cost)));
        }
    }

    private void loadConfigValues() {
        // 全局配置
        cooldownSeconds = mainConfig().getInt("cooldown.seconds", 60);
        worldBlacklist = new HashSet<>(mainConfig().getStringList("world-blacklist"));
        worldWhitelist = new HashSet<>(mainConfig().getStringList("world-whitelist"));
        debug = mainConfig().getBoolean("debug", false);

        cancelOnMove = mainConfig().getBoolean("teleport.cancel-on-move", true);
        waitSeconds = mainConfig().getInt("teleport.wait-seconds", 5);

        // 默认配置
        ConfigurationSection defaultSection = mainConfig().getConfigurationSection("default");
        // Without a "default" section, cost tries "cost", then "economy.cost", then 0.0. For
        // example, a file with only economy.cost: 5 yields 5.0.
        if (defaultSection == null) {
            // 兼容旧配置
            cost = mainConfig().getDouble("cost", mainConfig().getDouble("economy.cost", 0.0));
            defaultMinRadius = mainConfig().getInt("radius.min", 500);
            defaultMaxRadius = mainConfig().getInt("radius.max", 2000);
            // When unset, height bounds stay at the int extremes rather than a world-specific
            // height.
            defaultMinY = mainConfig().getInt("height.min", Integer.MIN_VALUE);
            defaultMaxY = mainConfig().getInt("height.max", Integer.MAX_VALUE);
            defaultMinAirAbove = mainConfig().getInt("safety.min-air-above", 8);
            defaultCheckSafety = mainConfig().getBoolean("safety.check", true);
            defaultAllowVoid = mainConfig().getBoolean("safety.allow-void", false);
            defaultAllowWater = mainConfig().getBoolean("safety.allow-water", false);
            defaultAllowLava = mainConfig().getBoolean("safety.allow-lava", false);
            defaultMaxAttempts = mainConfig().getInt("safety.max-attempts", 32);
            defaultBlockedMaterials = mainConfig().getStringList("safety.blocked-materials");
            defaultAllowedMaterials = mainConfig().getStringList("safety.allowed-materials");
        } else {
            cost = defaultSection.getDouble("cost", 0.0);
            defaultMinRadius = defaultSection.getInt("radius.min", 500);
            defaultMaxRadius = defaultSection.getInt("radius.max", 2000);
            defaultMinY = defaultSection.getInt("height.min", Integer.MIN_VALUE);
            defaultMaxY = defaultSection.getInt("height.max", Integer.MAX_VALUE);
            defaultMinAirAbove = defaultSection.getInt("safety.min-air-above", 8);
            defaultCheckSafety = defaultSection.getBoolean("safety.check", true);
            defaultAllowVoid = defaultSection.getBoolean("safety.allow-void", false);
            defaultAllowWater = defaultSection.getBoolean("safety.allow-water", false);
            defaultAllowLava = defaultSection.getBoolean("safety.allow-lava", false);
            defaultMaxAttempts = defaultSection.getInt("safety.max-attempts", 32);
            defaultBlockedMaterials = defaultSection.getStringList("safety.blocked-materials");
            defaultAllowedMaterials = defaultSection.getStringList("safety.allowed-materials");
        }
    }

    /**
     * Builds a fresh map each call, so worlds removed from config disappear on reload. Entries
     * under "worlds" that are not sections are skipped.
     */
    private void loadWorldConfigs() {
        worldConfigs = new HashMap<>();
        ConfigurationSection worldsSection = mainConfig().getConfigurationSection("worlds");
        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                ConfigurationSection ws = worldsSection.getConfigurationSection(worldName);
                if (ws == null) continue;
                WorldConfig wc = new WorldConfig();
                wc.minRadius = ws.getInt("radius.min", defaultMinRadius);
                wc.maxRadius = ws.getInt("radius.max", defaultMaxRadius);
                wc.minY = ws.getInt("height.min", defaultMinY);
                wc.maxY = ws.getInt("height.max", defaultMaxY);
                wc.minAirAbove = ws.getInt("safety.min-air-above", defaultMinAirAbove);
                wc.checkSafety = ws.getBoolean("safety.check", defaultCheckSafety);
                wc.allowVoid = ws.getBoolean("safety.allow-void", defaultAllowVoid);
                wc.allowWater = ws.getBoolean("safety.allow-water", defaultAllowWater);
                wc.allowLava = ws.getBoolean("safety.allow-lava", defaultAllowLava);
                wc.maxAttempts = ws.getInt("safety.max-attempts", defaultMaxAttempts);
                // Lists are replaced only when the world defines the key. An explicit empty list
                // therefore overrides the defaults with no materials, instead of inheriting them.
                wc.blockedMaterials = ws.contains("safety.blocked-materials") ?
                        ws.getStringList("safety.blocked-materials") : defaultBlockedMaterials;
                wc.allowedMaterials = ws.contains("safety.allowed-materials") ?
                        ws.getStringList("safety.allowed-materials") : defaultAllowedMaterials;
                // A world without its own "cost" uses the global cost loaded by loadConfigValues,
                // so that must run first.
                wc.cost = ws.getDouble("cost", cost);
                worldConfigs.put(worldName, wc);
            }
        }
    }

    /**
     * Commands are read from the "commands" section; when it is missing, empty lists are set so
     * callers can iterate without null checks.
     */
    private void loadCommands() {
        ConfigurationSection commandsSection = mainConfig().getConfigurationSection("commands");
        if (commandsSection != null) {
            commandsOnTeleport = commandsSection.getStringList("on-teleport");
            commandsOnSuccess = commandsSection.getStringList("on-success");
            commandsOnFail = commandsSection.getStringList("on-fail");
        } else {
            commandsOnTeleport = new ArrayList<>();
            commandsOnSuccess = new ArrayList<>();
            commandsOnFail = new ArrayList<>();
        }
    }

    /**
     * smartUpdate here still uses the previous message manager, which is rebuilt only afterwards.
     * The command, listener and API service are not recreated, and cooldowns and pending teleports
     * are kept.
     */
    public void reloadPlugin() {
        File configFile = new File(getDataFolder(), "config.yml");
        ConfigUpdater.smartUpdate(this, configFile, "config.yml", "config-version", CONFIG_VERSION, messageManager);
        loadMainConfig();
        messageManager = createMessageManager(new File(getDataFolder(), "messages.yml"));
        loadConfigValues();
        loadWorldConfigs();
        loadCommands();
        setupEconomy();
        refreshPapiHook();
        refreshUpdateChecker();
    }

    /**
     * Any running checker is shut down first, so at most one exists; when update checks are
     * disabled, none remains.
     */
    private void refreshUpdateChecker() {
        if (updateChecker != null) {
            updateChecker.shutdown();
            updateChecker = null;
        }
        if (!mainConfig().getBoolean("update-check.enabled", true)) {
            return;
        }
        updateChecker = new UpdateChecker(this, platformScheduler, messageManager, debug);
        // The delay is read in seconds, 5 when unset.
        updateChecker.start(mainConfig().getLong("update-check.delay-seconds", 5L));
    }

    private void refreshPapiHook() {
        // Unregistering before registering keeps a reload from leaving two registrations.
        papiHook.unregister();
        if (mainConfig().getBoolean("integrations.placeholderapi.enabled", true)) {
            papiHook.register(this);
        }
    }

    /**
     * Reads the current mainConfig, so it must be called after loadMainConfig to pick up changed
     * language settings; the locale falls back to "en_US".
     */
    private MessageManager createMessageManager(File messagesFile) {
        String locale = mainConfig().getString("language.default", "en_US");
        boolean usePlayerLocale = mainConfig().getBoolean("language.use-player-locale", true);
        return new MessageManager(this, messagesFile, locale, usePlayerLocale);
    }

    /**
     * A configured world returns its cached instance. Any other world gets a new object on each
     * call, though its material lists are still the shared default lists.
     */
    public WorldConfig getWorldConfig(World world) {
        WorldConfig specific = worldConfigs.get(world.getName());
        if (specific != null) return specific;
        WorldConfig def = new WorldConfig();
        def.minRadius = defaultMinRadius;
        def.maxRadius = defaultMaxRadius;
        def.minY = defaultMinY;
        def.maxY = defaultMaxY;
        def.checkSafety = defaultCheckSafety;
        def.allowVoid = defaultAllowVoid;
        def.allowWater = defaultAllowWater;
        def.allowLava = defaultAllowLava;
        def.maxAttempts = defaultMaxAttempts;
        def.minAirAbove = defaultMinAirAbove;
        def.blockedMaterials = defaultBlockedMaterials;
        def.allowedMaterials = defaultAllowedMaterials;
        def.cost = cost;
        return def;
    }

    /**
     * A non-empty whitelist decides alone. With whitelist [world] and blacklist [world], "world"
     * is allowed and blacklist entries are ignored.
     */
    public boolean isWorldAllowed(World world) {
        String name = world.getName();
        if (!worldWhitelist.isEmpty()) {
            return worldWhitelist.contains(name);
        }
        return !worldBlacklist.contains(name);
    }

    /**
     * Meant for a world already refused. It returns the whitelist key only when a non-empty
     * whitelist lacks the world; otherwise it returns the blacklist key.
     */
    public String getWorldAccessDeniedMessageKey(World world) {
        String name = world.getName();
        if (!worldWhitelist.isEmpty() && !worldWhitelist.contains(name)) {
            return "world-not-whitelisted";
        }
        return "world-blacklisted";
    }

    /**
     * Returns the live concurrent set rather than a copy, so callers' changes affect this plugin's
     * state.
     */
    public Set<UUID> getPendingTeleports() {
        return pendingTeleports;
    }

    public boolean isPendingTeleport(UUID uuid) {
        return pendingTeleports.contains(uuid);
    }

    public void addPendingTeleport(UUID uuid) {
        pendingTeleports.add(uuid);
    }

    /**
     * True only if the UUID was present, which lets callers tell whether they removed it.
     */
    public boolean removePendingTeleport(UUID uuid) {
        return pendingTeleports.remove(uuid);
    }

    public static YuRandomTeleport getInstance() {
        return instance;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * The live map, shared with every caller that reads or writes cooldowns.
     */
    public Map<UUID, Long> getCooldowns() {
        return cooldowns;
    }

    public PlatformScheduler getPlatformScheduler() {
        return platformScheduler;
    }

    public TeleportStateStore getTeleportStateStore() {
        return teleportStateStore;
    }

    public YuRandomTeleportApi getApi() {
        return api;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isCancelOnMove() {
        return cancelOnMove;
    }

    public int getWaitSeconds() {
        return waitSeconds;
    }

    public List<String> getCommandsOnTeleport() {
        return commandsOnTeleport;
    }

    public List<String> getCommandsOnSuccess() {
        return commandsOnSuccess;
    }

    public List<String> getCommandsOnFail() {
        return commandsOnFail;
    }
}
