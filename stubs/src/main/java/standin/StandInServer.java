// Stand-in for a Minecraft server, in memory: three generated worlds, players joined by name,
// plugins from plugin.yml on the classpath, events, services and a 50 ms tick scheduler. It is
// driven line by line, from the console (Console) or from a test, with the host actions of
// runLine. Everything it prints is also kept in output.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final Thread mainThread = Thread.currentThread();
    private final Scheduler scheduler = new Scheduler();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted here. A Bukkit console is an operator, so it is still
            // refused a permission whose default is false.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * Loads, without enabling, the Vault and PlaceholderAPI stand-ins when asked and every plugin
     * whose plugin.yml is on the classpath. Its thread becomes the server's main thread.
     */
    public StandInServer(File folder, boolean withVault, boolean withPlaceholderApi) throws Exception {
        this.folder = folder;
        Bukkit.setServer(this);
        worlds.add(new StandInWorld("world", World.Environment.NORMAL));
        worlds.add(new StandInWorld("world_nether", World.Environment.NETHER));
        worlds.add(new StandInWorld("world_the_end", World.Environment.THE_END));
        if (withVault) {
            load(new VaultPlugin(), new PluginDescriptionFile("Vault", "1.7", VaultPlugin.class.getName()));
        }
        if (withPlaceholderApi) {
            load(new PlaceholderApiPlugin(),
                    new PluginDescriptionFile("PlaceholderAPI", "2.11", PlaceholderApiPlugin.class.getName()));
        }
        Enumeration<URL> descriptions = getClass().getClassLoader().getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            PluginDescriptionFile description;
            try (InputStream in = descriptions.nextElement().openStream()) {
                description = new PluginDescriptionFile(new Yaml().<Map<?, ?>>load(in));
            }
            load((JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance(), description);
        }
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                logger(description.getName()));
        for (Map.Entry<String, List<String>> command : description.getCommands().entrySet()) {
            PluginCommand pluginCommand = new PluginCommand(command.getKey(), plugin);
            // Only the plain name and the aliases are registered. Bukkit also registers each under
            // the lowercased plugin name, a colon and the label.
            commands.put(command.getKey().toLowerCase(Locale.ROOT), pluginCommand);
            for (String alias : command.getValue()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), pluginCommand);
            }
        }
        permissionDefaults.putAll(description.getPermissionDefaults());
        plugins.add(plugin);
    }

    /** A logger printing "[LEVEL] [name] message", with the stack trace of a logged error. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += "\n" + trace.toString().trim();
                }
                out(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Enables the plugins in load order; one that throws is logged and disabled again. */
    public void start() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                // Bukkit fires PluginEnableEvent once a plugin is enabled, while this stub fires
                // none.
                plugin.setEnabled(true);
            } catch (Throwable error) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
                disable(plugin);
            }
        }
    }

    /** Disables the plugins in reverse order. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            if (plugin.isEnabled()) {
                plugin.getLogger().info("Disabling " + plugin.getName());
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            // Bukkit fires PluginDisableEvent when a plugin is disabled, while this stub fires
            // none.
            plugin.setEnabled(false);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
        unregisterAll(plugin);
    }

    /** Advances the scheduler by count ticks. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick();
        }
    }

    public void out(String line) {
        output.add(line);
        System.out.println(line);
    }

    static String stripColors(String text) {
        // Removes § together with whatever single character follows it. Bukkit's
        // ChatColor.stripColor removes § only when a valid colour or format code follows.
        return text.replaceAll("§.", "");
    }

    boolean permits(String permission, boolean op) {
        String value = permissionDefaults.get(permission);
        if (value == null) {
            return op;
        }
        // Only true, false and "not op" are told apart, and any other value acts as op. Bukkit
        // also accepts spellings such as notop, !op, not_op, isop and admin, ignoring case, spaces
        // and underscores.
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    /**
     * One console line: a host action (join, quit, op, deop, as, move, damage, interact, tab,
     * where, eco, balance, papi parse) or else a command as typed at a server console.
     */
    public void runLine(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "":
                    return;
                case "join":
                    join(words[1], words.length > 2 ? words[2] : "en_us");
                    return;
                case "quit":
                    callEvent(new PlayerQuitEvent(player(words[1])));
                    player(words[1]).setOffline();
                    players.remove(words[1].toLowerCase(Locale.ROOT));
                    out(words[1] + " left the game");
                    return;
                case "op":
                case "deop":
                    player(words[1]).setOp(words[0].equalsIgnoreCase("op"));
                    return;
                case "as":
                    say(player(words[1]), tail(line, 2));
                    return;
                case "move":
                    move(player(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]));
                    return;
                case "damage":
                    callEvent(new EntityDamageEvent(player(words[1]), Double.parseDouble(words[2])));
                    return;
                case "interact":
                    callEvent(new PlayerInteractEvent(player(words[1])));
                    return;
                case "tab":
                    tab(words[1].equalsIgnoreCase("console") ? console : player(words[1]), tail(line, 2));
                    return;
                case "where":
                    Location at = player(words[1]).getLocation();
                    StandInWorld world = (StandInWorld) at.getWorld();
                    out(words[1] + " is in " + world.getName() + " at " + at.getBlockX() + " " + at.getBlockY() + " "
                            + at.getBlockZ() + " on " + world.typeAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()));
                    return;
                case "eco":
                    eco(words[1], player(words[2]), Double.parseDouble(words[3]));
                    return;
                case "balance":
                    out(words[1] + " has " + vault().getBalance(player(words[1])));
                    return;
                case "papi":
                    out(PlaceholderApiPlugin.get().setPlaceholders(player(words[2]), tail(line, 3)));
                    return;
                default:
                    dispatchCommand(console, line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
            }
        } catch (RuntimeException error) {
            out("Could not run '" + line + "': " + error);
        }
    }

    /** What follows the first count words, trailing spaces kept. */
    private static String tail(String line, int count) {
        String[] parts = line.replaceFirst("^\\s+", "").split(" ", count + 1);
        return parts.length > count ? parts[count] : "";
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    /** A new player stands on the overworld surface at 0,0. */
    public Player join(String name, String locale) {
        World world = worlds.get(0);
        StandInPlayer player = new StandInPlayer(this, name, locale,
                new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 1, 0.5));
        players.put(name.toLowerCase(Locale.ROOT), player);
        out(name + " joined the game");
        return player;
    }

    /** Text starting with "/" is a command, anything else chat, which comes off the main thread. */
    private void say(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        Thread chat = new Thread(() -> callEvent(event), "Async Chat Thread");
        chat.start();
        try {
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            out("<" + player.getName() + "> " + event.getMessage());
        }
    }

    private void move(StandInPlayer player, double dx, double dy, double dz) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), from.getX() + dx, from.getY() + dy, from.getZ() + dz,
                from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(to);
        }
    }

    private void tab(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        if (completer == null) {
            out("No completions for " + parts[0]);
            return;
        }
        out(String.valueOf(completer.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
    }

    private VaultPlugin.Bank vault() {
        Plugin plugin = getPlugin("Vault");
        if (!(plugin instanceof VaultPlugin)) {
            throw new IllegalStateException("Vault is not loaded");
        }
        return ((VaultPlugin) plugin).getBank();
    }

    private void eco(String action, StandInPlayer player, double amount) {
        VaultPlugin.Bank bank = vault();
        double balance = bank.getBalance(player);
        switch (action.toLowerCase(Locale.ROOT)) {
            case "give":
                bank.set(player, balance + amount);
                break;
            case "take":
                bank.set(player, balance - amount);
                break;
            case "set":
                bank.set(player, amount);
                break;
            default:
                throw new IllegalArgumentException("eco give|take|set <name> <amount>");
        }
        out(player.getName() + " has " + bank.getBalance(player));
    }

    public StandInWorld world(String name) {
        return (StandInWorld) getWorld(name);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in 1.0";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Only a whole name, ignoring case, is found. Bukkit's getPlayer(String) also matches an
        // online player whose name starts with the text given.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(String name) {
        // Names are compared with case here, while a Bukkit server finds a world by name ignoring
        // case.
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** "say" prints its text; other commands go to the plugin command of that name or alias. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (label.equals("say")) {
            out("[Server] " + String.join(" ", args));
            return true;
        }
        PluginCommand command = commands.get(label);
        // No permission check runs before the executor, unlike Bukkit, which refuses a sender
        // lacking the command's permission.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // A false result sends no usage message here, while Bukkit sends the command's usage
            // text to the sender.
            return command.getExecutor().onCommand(sender, command, label, args);
        } catch (RuntimeException error) {
            // Bukkit wraps an executor's exception in a CommandException thrown out of
            // dispatchCommand, while this stub logs it and returns false.
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + command.getPlugin().getName(), error);
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are scanned, so public handlers it
        // inherits are missed, though Bukkit finds them. A method marked @EventHandler with the
        // wrong parameters is skipped silently, where Bukkit logs it.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    /** Handlers run in registration order; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        // Handler priority is not used and handlers run in registration order, where Bukkit runs
        // them from LOWEST to MONITOR.
        for (RegisteredHandler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || (handler.ignoreCancelled
                    && event instanceof Cancellable && ((Cancellable) event).isCancelled())) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException error) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, unlike Bukkit.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> registration : services) {
            if (registration.getService() == service
                    && (best == null || registration.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) registration;
            }
        }
        return best;
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(registration -> registration.getPlugin() == plugin);
    }

    private static final class RegisteredHandler {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final boolean ignoreCancelled;

        private RegisteredHandler(Plugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
