/*
 * Handles the random-teleport command: it reads an optional player and world, checks permissions,
 * cooldown, world access and funds, fires a start event, then teleports either at once or after a
 * per-player wait that shows a countdown once a second. The search picks random X/Z columns within
 * the world's radius band and tests Y values against block safety rules. On Folia each column is
 * checked on the thread that owns it, through chained tasks; elsewhere the whole search runs
 * synchronously. A found spot is checked again, moved to the nearest safe block if needed, offered
 * to listeners through a destination event, and the teleport finishes on the player's thread with
 * messages, payment, cooldown, console commands and a completion event. The countdownTasks and
 * waitTasks maps hold at most one countdown and one wait per player UUID, and the plugin's pending
 * set and state store let later stages see whether the request is still live.
 */
package org.draridex.yurtp.commands;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yurtp.YuRandomTeleport;
import org.draridex.yurtp.api.TeleportCancelReason;
import org.draridex.yurtp.api.TeleportResult;
import org.draridex.yurtp.api.TeleportStatus;
import org.draridex.yurtp.api.event.RandomTeleportCancelEvent;
import org.draridex.yurtp.api.event.RandomTeleportCompleteEvent;
import org.draridex.yurtp.api.event.RandomTeleportDestinationEvent;
import org.draridex.yurtp.api.event.RandomTeleportStartEvent;
import org.draridex.yurtp.platform.TaskHandle;
import org.draridex.yurtp.platform.TeleportCompat;
import org.draridex.yurtp.utils.CommandUtils;
import org.draridex.yurtp.utils.SoundUtils;

public class RtpCommand implements CommandExecutor, TabCompleter {

    /**
     * Added to the block Y when a destination is built; at zero the feet stand exactly on top of
     * the block below.
     */
    private static final double DESTINATION_Y_OFFSET = 0.0D;
    /**
     * Horizontal radius, in blocks, of the square rings searched around a rejected destination
     * before the search gives up.
     */
    private static final int LOCAL_RESCUE_RADIUS = 6;
    /**
     * How far above and below the starting Y each column is scanned during that local search; 12
     * gives up to 25 heights per column.
     */
    private static final int LOCAL_RESCUE_VERTICAL_RADIUS = 12;

    private final YuRandomTeleport plugin;
    /**
     * Shared generator for column coordinates and the nether Y shuffle, used by both search paths.
     */
    private final Random random = new Random();
    /**
     * Holds one live countdown per player UUID. A replaced entry is cancelled, and a countdown
     * removes itself once it finishes or finds its request gone.
     */
    private final ConcurrentMap<UUID, CountdownTask> countdownTasks = new ConcurrentHashMap<>();
    /**
     * Handle of the delayed task that runs the teleport after the wait, kept so that
     * cancelTeleport and a newer request can stop it.
     */
    private final ConcurrentMap<UUID, TaskHandle> waitTasks = new ConcurrentHashMap<>();

    public RtpCommand(YuRandomTeleport plugin) {
        this.plugin = plugin;
    }

    /**
     * Passes the world name as the only argument, so the request goes through the same checks as a
     * player who typed it, with the player as sender. As with any first argument, the name is
     * tried as a player name before it is tried as a world.
     */
    public void requestFromApi(Player player, World world) {
        handleRandomTeleport(player, new String[] { world.getName() });
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // A bare command from a player goes straight to a self-teleport in their current world.
        if (args.length == 0 && sender instanceof Player) {
            return handleRandomTeleport(sender, new String[] {});
        }

        if (args.length > 0) {
            // Only "reload" and "help" are reserved, matched case-insensitively. Any other first
            // word is read as a player or world name, so a player or world actually named reload
            // or help is never reached through the first argument.
            String subCmd = args[0].toLowerCase();
            if (subCmd.equals("reload")) {
                return handleReload(sender);
            }
            if (subCmd.equals("help")) {
                return handleHelp(sender, label);
            }
        }

        return handleRandomTeleport(sender, args);
    }

    private boolean handleReload(CommandSender sender) {
        // Reload needs yurtp.reload. The success reply goes out raw, while the denial goes through
        // sendMessage.
        if (!sender.hasPermission("yurtp.reload")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }
        plugin.reloadPlugin();
        plugin.getMessageManager().sendRawMessage(sender, "reload-success");
        return true;
    }

    private boolean handleHelp(CommandSender sender, String label) {
        // The header and footer always go out, with the alias the sender typed filled in as
        // "command"; the lines between appear only for the permissions the sender holds.
        plugin.getMessageManager().sendRawMessage(sender, "help-header", "command", label);
        if (sender.hasPermission("yurtp.use")) {
            plugin.getMessageManager().sendRawMessage(sender, "help-rtp", "command", label);
            plugin.getMessageManager().sendRawMessage(sender, "help-rtp-others", "command", label);
        }
        if (sender.hasPermission("yurtp.reload")) {
            plugin.getMessageManager().sendRawMessage(sender, "help-reload", "command", label);
        }
        plugin.getMessageManager().sendRawMessage(sender, "help-footer");
        return true;
    }

    /**
     * Arguments are read in order: an optional online player name, then an optional world name;
     * anything after those two is ignored. For example "/rtp Alex world_nether" targets Alex in
     * world_nether, while "/rtp world_nether" finds no player of that name and falls back to the
     * sender. Every path returns true, so Bukkit never prints the usage line.
     */
    private boolean handleRandomTeleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player) && args.length == 0) {
            plugin.getMessageManager().sendRawMessage(sender, "player-only");
            return true;
        }

        Player target = null;
        World world = null;
        int argIndex = 0;

        // An argument that starts with a dash is never looked up as a player. If no online player
        // matches, the same argument is tried as a world further down.
        if (args.length > argIndex && !args[argIndex].startsWith("-")) {
            Player maybePlayer = Bukkit.getPlayer(args[argIndex]);
            if (maybePlayer != null) {
                target = maybePlayer;
                argIndex++;
            }
        }

        // Without a named player the sender must be the target, and that only works when the
        // sender is a player.
        if (target == null) {
            if (!(sender instanceof Player)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-only");
                return true;
            }
            target = (Player) sender;
        }

        // On Folia the rest must run on the thread that owns the target entity, so the whole call
        // is run again there with a copy of the arguments. Parsing is repeated in that run, so the
        // player and world lookups happen again.
        if (plugin.getPlatformScheduler().isFolia() && !plugin.getPlatformScheduler().ownsEntity(target)) {
            Player scheduledTarget = target;
            String[] copiedArgs = Arrays.copyOf(args, args.length);
            plugin.getPlatformScheduler().runEntity(scheduledTarget, () -> handleRandomTeleport(sender, copiedArgs));
            return true;
        }

        // The target, not the sender, needs yurtp.use; a sender who teleports someone else needs
        // yurtp.teleport.others on top of that.
        if (!target.hasPermission("yurtp.use")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // The next unused argument must name a loaded world; an unknown name stops the request
        // instead of falling back to the target's world.
        if (args.length > argIndex) {
            World maybeWorld = Bukkit.getWorld(args[argIndex]);
            if (maybeWorld == null) {
                plugin.getMessageManager().sendMessage(sender, "world-not-found");
                return true;
            }
            world = maybeWorld;
            argIndex++;
        }

        if (world == null)
            world = target.getWorld();
        // isSelf later decides who gets the success messages and which sound plays.
        boolean isSelf = target.equals(sender);

        if (!isSelf && !sender.hasPermission("yurtp.teleport.others")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // Remaining cooldown is last + cooldown * 1000 - now, rounded up to whole seconds.
        // Example: a 30 s cooldown last used 12.4 s ago leaves 17600 ms, and (17600 + 999) / 1000
        // shows 18 s. The bypass is read from the target.
        if (!target.hasPermission("yurtp.bypass.cooldown")) {
            Long last = plugin.getCooldowns().get(target.getUniqueId());
            if (last != null) {
                long remaining = last + plugin.getCooldownSeconds() * 1000L - System.currentTimeMillis();
                if (remaining > 0) {
                    long remainingSeconds = (remaining + 999L) / 1000L;
                    plugin.getMessageManager().sendMessage(sender, "cooldown-other", "player", target.getName(),
                            "seconds", String.valueOf(remainingSeconds));
                    return true;
                }
            }
        }

        World finalWorld = world;
        // The denial key is chosen per world, so the plugin can answer differently for each kind
        // of refusal.
        if (!plugin.isWorldAllowed(finalWorld)) {
            plugin.getMessageManager().sendMessage(sender, plugin.getWorldAccessDeniedMessageKey(finalWorld));
            return true;
        }

        YuRandomTeleport.WorldConfig worldConfig = plugin.getWorldConfig(finalWorld);
        // Cost is only checked here; the money is taken in finishTeleport after the player has
        // arrived. The bypass is read from the sender, so a sender holding it also skips the
        // charge for someone else they send.
        double cost = worldConfig.cost;
        if (cost > 0 && plugin.getEconomy() != null && !sender.hasPermission("yurtp.bypass.cost")) {
            if (!plugin.getEconomy().has(target, cost)) {
                plugin.getMessageManager().sendMessage(sender, "insufficient-funds-other", "player", target.getName(),
                        "cost", String.format("%.2f", cost));
                return true;
            }
        }

        // Final copies of the target and world are needed because the lambdas below capture them.
        Player finalTarget = target;

        // Placeholders shared by the on-teleport, fail and success console commands; each later
        // stage copies the map before adding its own keys.
        Map<String, String> basePlaceholders = new HashMap<>();
        basePlaceholders.put("player", finalTarget.getName());
        basePlaceholders.put("sender", sender.getName());
        basePlaceholders.put("world", finalWorld.getName());

        // Listeners can veto the request before anything is marked, charged or put on cooldown. A
        // veto still produces cancel and complete events, so API callers always get a result.
        RandomTeleportStartEvent startEvent =
                new RandomTeleportStartEvent(finalTarget, sender, finalWorld, cost);
        Bukkit.getPluginManager().callEvent(startEvent);
        if (startEvent.isCancelled()) {
            Bukkit.getPluginManager().callEvent(
                    new RandomTeleportCancelEvent(finalTarget, TeleportCancelReason.EVENT));
            TeleportResult result =
                    plugin.getTeleportStateStore().complete(finalTarget, TeleportStatus.CANCELLED, null);
            Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(finalTarget, result));
            return true;
        }

        // PENDING records the request in the state store; later steps that run on other threads
        // call isActive on it and stop quietly once it has been completed.
        plugin.getTeleportStateStore().mark(finalTarget, TeleportStatus.PENDING, null);

        // These commands run at the start, before the wait, so they fire even when the request is
        // later cancelled or finds no spot.
        CommandUtils.executeConsoleCommands(plugin, plugin.getCommandsOnTeleport(), basePlaceholders);

        plugin.getMessageManager().sendMessage(sender, "teleporting-sync");

        // The cooldown is stamped now so repeated commands during the wait are refused. Failure
        // paths and cancelTeleport remove it, and a success stamps it again on arrival.
        if (!finalTarget.hasPermission("yurtp.bypass.cooldown")) {
            plugin.getCooldowns().put(finalTarget.getUniqueId(), System.currentTimeMillis());
        }

        boolean skipWait = finalTarget.hasPermission("yurtp.bypass.wait");
        // Seconds become ticks at 20 per second; a 5 s wait gives 100 ticks and a countdown
        // showing 5, 4, 3, 2, 1.
        long waitTicks = skipWait ? 0L : plugin.getWaitSeconds() * 20L;
        int waitSecondsTotal = skipWait ? 0 : plugin.getWaitSeconds();

        // Without a wait, the search starts right away on this thread.
        if (waitTicks == 0) {
            performTeleportOperation(finalTarget, sender, isSelf, cost, basePlaceholders, finalWorld,
                    worldConfig);
        } else {
            // The pending mark is what cancelTeleport and the countdown look for. An older
            // countdown is stopped before the new one is registered.
            plugin.addPendingTeleport(finalTarget.getUniqueId());
            cancelCountdown(finalTarget.getUniqueId());
            startCountdown(finalTarget, waitSecondsTotal);
            TaskHandle wait = plugin.getPlatformScheduler().runEntityLater(finalTarget, () -> {
                // cancelTeleport and a newer request cancel this task through its handle, so it
                // never acts on a later request. If the pending mark is gone all the same, only the
                // leftover countdown is stopped and nothing is teleported.
                waitTasks.remove(finalTarget.getUniqueId());
                if (!plugin.removePendingTeleport(finalTarget.getUniqueId())) {
                    cancelCountdown(finalTarget.getUniqueId());
                    return;
                }
                // The player may have left during the wait. Their cooldown is dropped so the
                // attempt doesn't count, and the result is PLAYER_OFFLINE.
                if (!finalTarget.isOnline()) {
                    plugin.getCooldowns().remove(finalTarget.getUniqueId());
                    cancelCountdown(finalTarget.getUniqueId());
                    TeleportResult result =
                            plugin.getTeleportStateStore().complete(finalTarget, TeleportStatus.PLAYER_OFFLINE, null);
                    Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(finalTarget, result));
                    return;
                }

                // The countdown is stopped before the search so no countdown line appears after
                // arrival.
                cancelCountdown(finalTarget.getUniqueId());
                performTeleportOperation(finalTarget, sender, isSelf, cost, basePlaceholders, finalWorld,
                        worldConfig);

            }, waitTicks);
            // Only one wait per player, like the countdown: the replaced one is cancelled.
            TaskHandle previousWait = waitTasks.put(finalTarget.getUniqueId(), wait);
            if (previousWait != null) {
                previousWait.cancel();
            }
        }

        return true;
    }

    /**
     * The countdown is registered before it is scheduled, so its first run finds itself as the
     * current entry. The timer first fires after 20 ticks and then every 20; for 3 s it shows 3, 2
     * and 1 at the one, two and three second marks.
     */
    private void startCountdown(Player player, int totalSeconds) {
        // A zero or negative total starts nothing.
        if (totalSeconds <= 0) {
            return;
        }

        UUID uuid = player.getUniqueId();
        CountdownTask countdown = new CountdownTask(player, totalSeconds);
        CountdownTask previous = countdownTasks.put(uuid, countdown);
        if (previous != null) {
            previous.cancel();
        }

        try {
            TaskHandle handle =
                    plugin.getPlatformScheduler().runEntityTimer(player, countdown, 20L, 20L);
            countdown.attach(handle);
        } catch (RuntimeException error) {
            // The two-argument remove leaves alone any newer countdown that another request may
            // have put in meanwhile. The error is then thrown again to the caller.
            countdownTasks.remove(uuid, countdown);
            countdown.cancel();
            throw error;
        }
    }

    /**
     * Public, so other classes can stop a player's countdown; it does nothing when none is
     * registered.
     */
    public void cancelCountdown(UUID uuid) {
        CountdownTask task = countdownTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Sends one countdown line per run and stops its own timer when the count reaches zero, the
     * player leaves, the pending mark is gone, or a newer countdown has replaced it. The handle is
     * attached only after scheduling, so cancel can come first.
     */
    private final class CountdownTask implements Runnable {

        private final Player player;
        private final UUID uuid;
        /**
         * Changed only by run, one step per run.
         */
        private int remaining;
        /**
         * Both are volatile because cancel and attach can run on different threads and each must
         * see what the other wrote.
         */
        private volatile TaskHandle handle;
        private volatile boolean cancelled;

        private CountdownTask(Player player, int totalSeconds) {
            this.player = player;
            this.uuid = player.getUniqueId();
            this.remaining = totalSeconds;
        }

        /**
         * If cancel ran before the handle existed it could not stop the timer, so attach stops it
         * here instead.
         */
        private void attach(TaskHandle handle) {
            this.handle = handle;
            if (cancelled) {
                handle.cancel();
            }
        }

        private void cancel() {
            // The flag is set first, so a handle attached later is still cancelled by attach.
            cancelled = true;
            TaskHandle currentHandle = handle;
            if (currentHandle != null) {
                currentHandle.cancel();
            }
        }

        @Override
        public void run() {
            // A replaced or cancelled countdown ends its own timer on its next run, which also
            // covers a cancel that came before the handle was attached.
            if (cancelled || countdownTasks.get(uuid) != this) {
                cancel();
                return;
            }

            // The two-argument remove clears the map entry only while it still points at this
            // task.
            if (!player.isOnline() || !plugin.isPendingTeleport(uuid)) {
                countdownTasks.remove(uuid, this);
                cancel();
                return;
            }

            plugin.getMessageManager().sendMessage(player, "teleport-countdown",
                    "seconds", String.valueOf(remaining));
            // After the last number, 1, is shown, remaining reaches zero and the timer ends.
            remaining--;
            if (remaining <= 0) {
                countdownTasks.remove(uuid, this);
                cancel();
            }
        }
    }

    /**
     * Gives the Y values to try for one random column, in order; the first value that passes the
     * checks is used.
     */
    @FunctionalInterface
    private interface YCandidateGenerator {
        int[] generate(RandomPos pos, YuRandomTeleport.WorldConfig cfg, int globalMinY, int globalMaxY);
    }

    /**
     * Marks SEARCHING, then moves between threads: the search result arrives, the spot is checked
     * again on the thread that owns its chunk, and the event and teleport run on the player's
     * thread. Each step first asks the state store whether the request is still active, so a
     * request cancelled in the meantime goes no further. A search error or null spot goes to
     * handleNoSafeLocation.
     */
    private void performTeleportOperation(Player target, CommandSender sender, boolean isSelf, double cost,
            Map<String, String> basePlaceholders, World world, YuRandomTeleport.WorldConfig worldConfig) {
        plugin.getTeleportStateStore().mark(target, TeleportStatus.SEARCHING, null);
        findSafeLocationAsync(world, worldConfig).whenComplete((location, error) -> {
            if (!plugin.getTeleportStateStore().isActive(target.getUniqueId())) {
                return;
            }
            if (error != null || location == null) {
                plugin.getPlatformScheduler().runEntity(target,
                        () -> handleNoSafeLocation(target, sender, basePlaceholders));
                return;
            }
            plugin.getPlatformScheduler().runRegion(location, () -> {
                if (!plugin.getTeleportStateStore().isActive(target.getUniqueId())) {
                    return;
                }
                // Shifting right by four turns block X and Z into chunk coordinates; the chunk is
                // loaded before its blocks are read.
                loadChunkSync(world, location.getBlockX() >> 4, location.getBlockZ() >> 4);
                // Checks the spot against the blocks as they are now; with safety checks on it may
                // move up to 12 blocks vertically or 6 sideways.
                Location safeLocation = normalizeDestination(location, worldConfig);
                if (safeLocation == null) {
                    plugin.getPlatformScheduler().runEntity(target,
                            () -> handleNoSafeLocation(target, sender, basePlaceholders));
                    return;
                }
                plugin.getPlatformScheduler().runEntity(target, () -> {
                    if (!plugin.getTeleportStateStore().isActive(target.getUniqueId())) {
                        return;
                    }
                    RandomTeleportDestinationEvent destinationEvent =
                            new RandomTeleportDestinationEvent(target, safeLocation.clone());
                    Bukkit.getPluginManager().callEvent(destinationEvent);
                    if (destinationEvent.isCancelled()) {
                        // notify is false, so a vetoed destination sends no chat line or sound,
                        // while cancelTeleport still clears the cooldown and fires the events.
                        cancelTeleport(target, TeleportCancelReason.EVENT, false);
                        return;
                    }
                    performTeleport(target, safeLocation, sender, isSelf, cost, basePlaceholders, worldConfig);
                });
            });
        });
    }

    private void handleNoSafeLocation(Player target, CommandSender sender,
            Map<String, String> basePlaceholders) {
        // The fail commands see the base placeholders plus reason=no_safe_location. Clearing the
        // cooldown and countdown lets the player try again at once, and the result is
        // NO_SAFE_LOCATION.
        Map<String, String> failPlaceholders = new HashMap<>(basePlaceholders);
        failPlaceholders.put("reason", "no_safe_location");
        CommandUtils.executeConsoleCommands(plugin, plugin.getCommandsOnFail(), failPlaceholders);

        plugin.getMessageManager().sendMessage(sender, "no-safe-location");
        plugin.getCooldowns().remove(target.getUniqueId());
        cancelCountdown(target.getUniqueId());

        TeleportResult result =
                plugin.getTeleportStateStore().complete(target, TeleportStatus.NO_SAFE_LOCATION, null);
        Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(target, result));
    }

    /**
     * Returns false when there is nothing to cancel: the player is not in the pending set and
     * their state is missing or not SEARCHING. removePendingTeleport both tests and clears the
     * pending mark, so a wait task that runs later finds it gone. Otherwise it stops the wait and
     * countdown, clears the cooldown, optionally tells the player with a message and error sound,
     * fires cancel then complete events and returns true.
     */
    public boolean cancelTeleport(Player player, TeleportCancelReason reason, boolean notify) {
        UUID uuid = player.getUniqueId();
        if (!plugin.removePendingTeleport(uuid)
                && plugin.getTeleportStateStore().get(uuid)
                        .map(snapshot -> snapshot.getStatus() != TeleportStatus.SEARCHING).orElse(true)) {
            return false;
        }
        // The wait's own task is stopped too, so it can't carry out the player's next request.
        TaskHandle wait = waitTasks.remove(uuid);
        if (wait != null) {
            wait.cancel();
        }

        // Removing the cooldown means a cancelled request does not count against the player.
        plugin.getCooldowns().remove(uuid);
        cancelCountdown(uuid);

        if (notify) {
            plugin.getMessageManager().sendMessage(player, "teleport-cancelled");
            SoundUtils.playErrorSound(player);
        }

        Bukkit.getPluginManager().callEvent(new RandomTeleportCancelEvent(player, reason));
        TeleportResult result =
                plugin.getTeleportStateStore().complete(player, TeleportStatus.CANCELLED, null);
        Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(player, result));
        return true;
    }

    /**
     * Off Folia the search runs on the calling thread and the future comes back already done; an
     * exception becomes a failed future, so callers handle both outcomes in one place. On Folia
     * blocks must be read on the thread that owns their region, so the Y range is clamped here and
     * columns are tried one at a time through searchFoliaColumn.
     */
    private CompletableFuture<Location> findSafeLocationAsync(World world,
            YuRandomTeleport.WorldConfig config) {
        if (!plugin.getPlatformScheduler().isFolia()) {
            try {
                return CompletableFuture.completedFuture(findSafeLocation(world, config));
            } catch (RuntimeException error) {
                CompletableFuture<Location> failed = new CompletableFuture<>();
                failed.completeExceptionally(error);
                return failed;
            }
        }

        // Integer.MIN_VALUE and Integer.MAX_VALUE in the config mean the world's own bounds, and
        // the top block is the world height minus one. Example: a world from -64 to 320 with
        // 50..400 configured gives 50..319.
        int minY = config.minY == Integer.MIN_VALUE ? getWorldMinY(world) : config.minY;
        int maxY = config.maxY == Integer.MAX_VALUE ? getWorldMaxY(world) - 1 : config.maxY;
        minY = Math.max(minY, getWorldMinY(world));
        maxY = Math.min(maxY, getWorldMaxY(world) - 1);
        CompletableFuture<Location> result = new CompletableFuture<>();
        // An empty range completes with null, which the caller treats as no safe location.
        if (maxY < minY) {
            result.complete(null);
            return result;
        }

        searchFoliaColumn(world, config, minY, maxY, 0, result);
        return result;
    }

    /**
     * Each call makes one attempt: it picks a column, schedules the check on the thread that owns
     * it, and on a miss schedules the next attempt from inside that task, so attempts run one
     * after another and never overlap. It stops once the future is done or maxAttempts, at least
     * one, is reached.
     */
    private void searchFoliaColumn(World world, YuRandomTeleport.WorldConfig config, int minY, int maxY,
            int attempt, CompletableFuture<Location> result) {
        if (result.isDone()) {
            return;
        }
        int maxAttempts = Math.max(1, config.maxAttempts);
        if (attempt >= maxAttempts) {
            result.complete(null);
            return;
        }

        // The radius bounds are clamped at zero and put in order, so a config with min above max
        // still works. Each axis gets a size in [min, max] and a random sign; with 100 and 500,
        // both |x| and |z| fall in 100..500, so a point such as (0, 300) is never picked.
        int minRadius = Math.max(0, Math.min(config.minRadius, config.maxRadius));
        int maxRadius = Math.max(0, Math.max(config.minRadius, config.maxRadius));
        int x = random.nextInt(maxRadius - minRadius + 1) + minRadius;
        int z = random.nextInt(maxRadius - minRadius + 1) + minRadius;
        if (random.nextBoolean())
            x = -x;
        if (random.nextBoolean())
            z = -z;

        int candidateX = x;
        int candidateZ = z;
        // Only the column matters for choosing the thread; the Y here does not affect which thread
        // runs the task.
        Location region = new Location(world, candidateX, minY, candidateZ);
        plugin.getPlatformScheduler().runRegion(region, () -> {
            try {
                loadChunkSync(world, candidateX >> 4, candidateZ >> 4);
                Location found = findSafeLocationAtColumn(world, config, minY, maxY, candidateX, candidateZ);
                if (found != null) {
                    result.complete(found);
                } else {
                    searchFoliaColumn(world, config, minY, maxY, attempt + 1, result);
                }
            } catch (RuntimeException error) {
                result.completeExceptionally(error);
            }
        });
    }

    /**
     * The per-column test of the Folia path. Nether columns try every Y in the range in random
     * order; other worlds try only one above the highest block, then the highest block, capped at
     * maxY. A highest block at 70 gives 71, then 70.
     */
    private Location findSafeLocationAtColumn(World world, YuRandomTeleport.WorldConfig config,
            int minY, int maxY, int x, int z) {
        int[] candidates;
        if (world.getEnvironment() == World.Environment.NETHER) {
            candidates = shuffledRange(minY, maxY);
        } else {
            int surface = Math.min(world.getHighestBlockYAt(x, z), maxY);
            candidates = new int[] {surface + 1, surface};
        }
        for (int y : candidates) {
            if (y < minY || y > maxY) {
                continue;
            }
            // Without safety checks the first Y in range is taken, except the floor Y itself
            // unless void is allowed.
            if (!config.checkSafety) {
                if (config.allowVoid || y > minY) {
                    return createDestination(world, x, y, z);
                }
            } else if (isStrictlySafe(world, x, y, z, config)) {
                return createDestination(world, x, y, z);
            }
        }
        return null;
    }

    private int getWorldMinY(World world) {
        // The method is looked up by reflection again on every call; callers such as
        // isStrictlySafe call this several times per checked spot.
        try {
            Method method = World.class.getMethod("getMinHeight");
            return (Integer) method.invoke(world);
        } catch (Exception e) {
            return 0; // 默认值，兼容旧版本
        }
    }

    // 兼容性方法：安全获取世界最大高度
    private int getWorldMaxY(World world) {
        // getMaxHeight is exclusive, so callers subtract one to get the top block Y; 320 gives
        // 319.
        try {
            Method method = World.class.getMethod("getMaxHeight");
            return (Integer) method.invoke(world);
        } catch (Exception e) {
            return world.getMaxHeight();
        }
    }

    /**
     * The synchronous search used off Folia. It clamps the configured Y range to the world in the
     * same way as the Folia path, then uses the nether strategy for nether worlds and the
     * overworld one for every other environment.
     */
    private Location findSafeLocation(World world, YuRandomTeleport.WorldConfig config) {
        int minY = config.minY;
        int maxY = config.maxY;

        if (minY == Integer.MIN_VALUE)
            minY = getWorldMinY(world);
        if (maxY == Integer.MAX_VALUE)
            maxY = getWorldMaxY(world) - 1;

        int worldMinY = getWorldMinY(world);
        int worldMaxY = getWorldMaxY(world) - 1;

        minY = Math.max(minY, worldMinY);
        maxY = Math.min(maxY, worldMaxY);

        // An empty range logs only in debug mode and gives up without trying any column.
        if (maxY < minY) {
            if (plugin.isDebug()) {
                plugin.getLogger().warning("无效高度范围: minY=" + minY + ", maxY=" + maxY);
            }
            return null;
        }

        if (world.getEnvironment() == World.Environment.NETHER) {
            return findSafeLocationInNether(world, config, minY, maxY);
        } else {
            return findSafeLocationInOverworld(world, config, minY, maxY);
        }
    }

    /**
     * For each column, tries one above the highest block and then the highest block, both capped
     * at maxY.
     */
    private Location findSafeLocationInOverworld(World world, YuRandomTeleport.WorldConfig config,
            int globalMinY, int globalMaxY) {
        return findSafeLocationGeneric(world, config, globalMinY, globalMaxY, (r, cfg, minY, maxY) -> {
            int x = r.x;
            int z = r.z;

            int surfaceY = world.getHighestBlockYAt(x, z);
            surfaceY = Math.min(surfaceY, maxY);

            return new int[] { surfaceY + 1, surfaceY };
        }, "主世界");
    }

    /**
     * Every height in the range is a candidate, in a new random order for each column.
     */
    private Location findSafeLocationInNether(World world, YuRandomTeleport.WorldConfig config,
            int globalMinY, int globalMaxY) {
        return findSafeLocationGeneric(world, config, globalMinY, globalMaxY, (r, cfg, minY, maxY) -> {
            // 在下界中，按随机顺序遍历范围内的每一个 Y
            return shuffledRange(minY, maxY);
        }, "下界");
    }

    /**
     * Tries up to maxAttempts random columns, at least one. Each column's chunk is loaded
     * synchronously and its heights come from yGenerator; the first spot that passes is returned.
     * When all attempts fail, a warning naming dimensionName is logged and null is returned.
     */
    private Location findSafeLocationGeneric(World world, YuRandomTeleport.WorldConfig config,
            int globalMinY, int globalMaxY, YCandidateGenerator yGenerator, String dimensionName) {

        int minRadius = Math.max(0, config.minRadius);
        int maxRadius = Math.max(0, config.maxRadius);
        // Both bounds are clamped at zero first, so after the swap min <= max and the nextInt
        // bound below is at least one.
        if (maxRadius < minRadius) {
            int tmp = minRadius;
            minRadius = maxRadius;
            maxRadius = tmp;
        }

        int maxAttempts = Math.max(1, config.maxAttempts);
        boolean checkSafety = config.checkSafety;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // With both radii at zero, x and z are always 0.
            int x = random.nextInt(maxRadius - minRadius + 1) + minRadius;
            int z = random.nextInt(maxRadius - minRadius + 1) + minRadius;
            if (random.nextBoolean())
                x = -x;
            if (random.nextBoolean())
                z = -z;

            // Sync chunk loading
            int cx = x >> 4;
            int cz = z >> 4;
            loadChunkSync(world, cx, cz);

            // Generate Y candidates
            RandomPos pos = new RandomPos(x, z);
            int[] candidateY = yGenerator.generate(pos, config, globalMinY, globalMaxY);

            // Candidates outside the range are skipped. Example: with maxY 100 and the highest
            // block at 150, the overworld gives 101 and 100, and only 100 is tried.
            for (int y : candidateY) {
                if (y < globalMinY || y > globalMaxY)
                    continue;

                // Without safety checks the floor Y is refused unless void is allowed, just as in
                // the Folia path.
                if (!checkSafety) {
                    if (config.allowVoid || y > globalMinY) {
                        return createDestination(world, x, y, z);
                    }
                } else {
                    if (isStrictlySafe(world, x, y, z, config)) {
                        Location loc = createDestination(world, x, y, z);
                        if (plugin.isDebug()) {
                            // The log names the block under the feet, or VOID when the feet are on
                            // the lowest world layer.
                            String blockName = (y - 1 >= getWorldMinY(world))
                                    ? world.getBlockAt(x, y - 1, z).getType().name()
                                    : "VOID";
                            String msg = plugin.getMessageManager().getLogMessage("debug-safe-location-found",
                                    "world", world.getName(),
                                    "x", String.valueOf(x),
                                    "y", String.valueOf(y),
                                    "z", String.valueOf(z),
                                    "block", blockName);
                            plugin.getLogger().info(msg);
                        }
                        return loc;
                    }
                }
            }
            // In debug mode each failed column is logged once, after all its heights have been
            // tried.
            if (plugin.isDebug()) {
                String msg = plugin.getMessageManager().getLogMessage("debug-skip-location",
                        "dimension", dimensionName,
                        "world", world.getName(),
                        "x", String.valueOf(x),
                        "z", String.valueOf(z));
                plugin.getLogger().info(msg);
            }
        }

        String warnMsg = plugin.getMessageManager().getLogMessage("log-no-safe-location", "dimension", dimensionName);
        plugin.getLogger().warning(warnMsg);
        return null;
    }

    /**
     * Holds the chosen column's X and Z for the Y generator.
     */
    private static class RandomPos {
        final int x, z;

        RandomPos(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }

    /**
     * Fisher-Yates shuffle of every integer from minY to maxY inclusive, each order equally
     * likely; 0..3 gives some order of 0, 1, 2 and 3. Both callers pass only ranges with maxY >=
     * minY, and a full nether range allocates one int per height.
     */
    private int[] shuffledRange(int minY, int maxY) {
        int size = maxY - minY + 1;
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = minY + i;
        }

        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
        return values;
    }


    /**
     * Centres the location in the block column at x + 0.5 and z + 0.5; Y is the block the feet
     * occupy.
     */
    private Location createDestination(World world, int x, int y, int z) {
        return new Location(world, x + 0.5, y + DESTINATION_Y_OFFSET, z + 0.5);
    }

    /**
     * With safety checks off, the same block is kept and centred; with them on,
     * findNearestSafeDestination searches around it and may return null. Yaw and pitch are copied
     * from the raw location, which are zero for locations built in this class.
     */
    private Location normalizeDestination(Location raw, YuRandomTeleport.WorldConfig config) {
        if (raw == null || raw.getWorld() == null) {
            return null;
        }

        World world = raw.getWorld();
        int x = raw.getBlockX();
        int y = raw.getBlockY();
        int z = raw.getBlockZ();
        loadChunkSync(world, x >> 4, z >> 4);

        Location destination;
        if (!config.checkSafety) {
            destination = createDestination(world, x, y, z);
        } else {
            destination = findNearestSafeDestination(world, x, y, z, config);
            if (destination == null) {
                return null;
            }
        }

        destination.setYaw(raw.getYaw());
        destination.setPitch(raw.getPitch());
        return destination;
    }

    /**
     * Tries the same column first, then square rings of radius 1 to 6; a ring keeps only the cells
     * where |dx| or |dz| equals the radius, so each cell is tested once. Ring r has 8r cells, 168
     * columns over six rings, each with up to 25 heights. The top here is world height minus two,
     * so the head block at y + 1 stays inside the world as isStrictlySafe requires.
     */
    private Location findNearestSafeDestination(World world, int x, int baseY, int z,
            YuRandomTeleport.WorldConfig config) {
        int minY = config.minY == Integer.MIN_VALUE ? getWorldMinY(world) : config.minY;
        int maxY = config.maxY == Integer.MAX_VALUE ? getWorldMaxY(world) - 2 : config.maxY;
        minY = Math.max(minY, getWorldMinY(world));
        maxY = Math.min(maxY, getWorldMaxY(world) - 2);
        if (maxY < minY) {
            return null;
        }

        Location sameColumn = findSafeDestinationInColumn(world, x, baseY, z, config, minY, maxY, LOCAL_RESCUE_VERTICAL_RADIUS);
        if (sameColumn != null) {
            return sameColumn;
        }

        for (int radius = 1; radius <= LOCAL_RESCUE_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int checkX = x + dx;
                    int checkZ = z + dz;
                    loadChunkSync(world, checkX >> 4, checkZ >> 4);
                    Location safe = findSafeDestinationInColumn(world, checkX, baseY, checkZ, config, minY, maxY,
                            LOCAL_RESCUE_VERTICAL_RADIUS);
                    if (safe != null) {
                        return safe;
                    }
                }
            }
        }

        return null;
    }

    private Location findSafeDestinationInColumn(World world, int x, int baseY, int z,
            YuRandomTeleport.WorldConfig config, int minY, int maxY, int verticalRadius) {
        for (int y : nearbyYCandidates(baseY, minY, maxY, verticalRadius)) {
            if (isStrictlySafe(world, x, y, z, config)) {
                return createDestination(world, x, y, z);
            }
        }
        return null;
    }

    /**
     * Order is base, base + 1, base - 1, base + 2, base - 2 and so on, so nearer heights come
     * first and the upper one wins a tie; values outside the range are dropped. Base 64, radius 2
     * and range 63..70 give 64, 65, 63, 66.
     */
    private int[] nearbyYCandidates(int baseY, int minY, int maxY, int radius) {
        List<Integer> values = new ArrayList<>();
        addCandidate(values, baseY, minY, maxY);
        for (int offset = 1; offset <= radius; offset++) {
            addCandidate(values, baseY + offset, minY, maxY);
            addCandidate(values, baseY - offset, minY, maxY);
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private void addCandidate(List<Integer> values, int y, int minY, int maxY) {
        // Heights outside minY..maxY and heights already listed are not added.
        if (y < minY || y > maxY || values.contains(y)) {
            return;
        }
        values.add(y);
    }

    /**
     * Checks the block the player actually occupies after the teleport. If it fails the safety
     * rules, the player is moved to the nearest safe spot found in the same pattern and that spot
     * is returned. Null means no move: player offline, safety checks off, no world, already safe,
     * or nothing safe nearby.
     */
    private Location rescueIfInsideBlock(Player target, YuRandomTeleport.WorldConfig config) {
        if (target == null || !target.isOnline() || !config.checkSafety) {
            return null;
        }

        Location current = target.getLocation();
        World world = current.getWorld();
        if (world == null) {
            return null;
        }

        int x = current.getBlockX();
        int y = getStableBlockY(current);
        int z = current.getBlockZ();
        if (isStrictlySafe(world, x, y, z, config)) {
            return null;
        }

        Location safe = findNearestSafeDestination(world, x, y, z, config);
        if (safe == null) {
            if (plugin.isDebug()) {
                plugin.getLogger().warning("传送后检测到玩家位于不安全空间，但附近没有可用安全点: "
                        + world.getName() + ", " + x + ", " + y + ", " + z);
            }
            return null;
        }

        safe.setYaw(current.getYaw());
        safe.setPitch(current.getPitch());
        // Through TeleportCompat, as the main move: Folia refuses a synchronous teleport.
        TeleportCompat.teleport(target, safe);
        // Clears fall distance and velocity so the second move does not carry momentum or fall
        // damage.
        settlePlayer(target);

        if (plugin.isDebug()) {
            plugin.getLogger().info("传送后检测到玩家位于不安全空间，已修正到: "
                    + world.getName() + ", " + safe.getBlockX() + ", " + safe.getBlockY() + ", " + safe.getBlockZ());
        }

        return safe;
    }

    private void schedulePostTeleportSafetyCheck(Player target, YuRandomTeleport.WorldConfig config) {
        // One tick after success, the rescue runs again on the player's thread, so a position that
        // changed after finishTeleport's own check is examined a second time.
        plugin.getPlatformScheduler().runEntityLater(target, () -> {
            if (target.isOnline()) {
                rescueIfInsideBlock(target, config);
            }
        }, 1L);
    }

    private int getStableBlockY(Location location) {
        // The small addition makes a Y just under a whole number count as that block: 63.99995
        // becomes 64.00005 and floors to 64, while 64.0 stays 64.
        return (int) Math.floor(location.getY() + 0.0001D);
    }

    private void settlePlayer(Player player) {
        // Each call has its own try, so a failure in one does not skip the other; anything thrown,
        // errors included, is ignored.
        try {
            player.setFallDistance(0.0F);
        } catch (Throwable ignored) {
        }
        try {
            player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        } catch (Throwable ignored) {
        }
    }

    private boolean hasClearanceAboveHead(World world, int x, int y, int z, int minAirAbove) {
        // Counts upward from y + 2, the block above the head, for minAirAbove blocks; each must be
        // air and at or below the top block. Feet at 64 with minAirAbove 2 checks 66 and 67, and
        // zero or less needs nothing.
        int required = Math.max(0, minAirAbove);
        int maxBlockY = getWorldMaxY(world) - 1;
        for (int dy = 0; dy < required; dy++) {
            int checkY = y + 2 + dy;
            if (checkY > maxBlockY) {
                return false;
            }
            Block block = world.getBlockAt(x, checkY, z);
            if (!isAir(block)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Feet are at y, head at y + 1 and ground at y - 1. Checks run in order: world range, hazards
     * at feet, head and ground, kind of ground, body space, extra clearance, the 3x3 area, then
     * the nether platform. The first failure returns false and, in debug mode, logs its reason.
     */
    private boolean isStrictlySafe(World world, int x, int y, int z, YuRandomTeleport.WorldConfig config) {
        int minY = (config.minY != Integer.MIN_VALUE) ? config.minY : getWorldMinY(world);
        int worldMinY = getWorldMinY(world);
        int maxBlockY = getWorldMaxY(world) - 1;

        // Feet at or below the configured floor are refused unless void is allowed.
        if (y <= minY && !config.allowVoid)
            return false;
        // The head block must also be inside the world, so the top block itself cannot hold feet.
        if (y < worldMinY || (y + 1) > maxBlockY) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "脚部/头部高度超出世界范围");
            }
            return false;
        }

        // below is null when the feet are on the lowest layer of the world.
        Block below = (y - 1 >= worldMinY) ? world.getBlockAt(x, y - 1, z) : null;
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);

        if (isDangerousBodyBlock(feet, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "脚部危险方块: " + feet.getType().name());
            }
            return false;
        }
        if (isDangerousBodyBlock(head, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "头部危险方块: " + head.getType().name());
            }
            return false;
        }
        if (below != null && isDangerousStandingBlock(below, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "脚下危险方块: " + below.getType().name());
            }
            return false;
        }

        // The ground may be void only with allowVoid, liquid only when that liquid is allowed, and
        // air only with allowVoid and feet at the floor; anything else must be a valid standing
        // block. So with allowWater on, standing over water passes.
        if (below == null) {
            if (!config.allowVoid) {
                if (plugin.isDebug()) {
                    logReject(world, x, y, z, "脚下低于世界最低高度");
                }
                return false;
            }
        } else if (isLiquid(below)) {
            if (!isAllowedLiquid(below, config)) {
                if (plugin.isDebug()) {
                    logReject(world, x, y, z, "脚下方块是未允许的液体: " + below.getType());
                }
                return false;
            }
        } else if (isAir(below)) {
            if (!config.allowVoid || y > minY) {
                if (plugin.isDebug()) {
                    logReject(world, x, y, z, "脚下为空气/虚空");
                }
                return false;
            }
        } else if (!isValidStandingBlock(below, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "脚下方块不合格: " + below.getType());
            }
            return false;
        }

        // Feet and head must be air or an allowed liquid, so any other block in the body space,
        // even one the player could walk through, fails.
        if (!isSafeBodyBlock(feet, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "脚部空间不安全: " + feet.getType().name());
            }
            return false;
        }
        if (!isSafeBodyBlock(head, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "头部空间不安全: " + head.getType().name());
            }
            return false;
        }

        if (!hasClearanceAboveHead(world, x, y, z, config.minAirAbove)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "头顶额外空气不足，需要: " + Math.max(0, config.minAirAbove));
            }
            return false;
        }

        if (!hasSafeLandingArea(world, x, y, z, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "落点周围存在危险方块或未允许液体");
            }
            return false;
        }

        if (world.getEnvironment() == World.Environment.NETHER
                && !hasSafeNetherArea(world, x, y, z, config)) {
            if (plugin.isDebug()) {
                logReject(world, x, y, z, "地狱落点周围空间、危险方块或承重平台不足");
            }
            return false;
        }

        return true;
    }

    /**
     * Scans the 3x3 columns around the spot from two blocks below the feet up to head height, 36
     * blocks, for always-dangerous blocks and disallowed liquids; blocks outside the world are
     * skipped. Lava two blocks below a neighbouring column rejects the spot unless lava is
     * allowed.
     */
    private boolean hasSafeLandingArea(World world, int x, int y, int z, YuRandomTeleport.WorldConfig config) {
        int worldMinY = getWorldMinY(world);
        int maxBlockY = getWorldMaxY(world) - 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int checkY = y - 2; checkY <= y + 1; checkY++) {
                    if (checkY < worldMinY || checkY > maxBlockY) {
                        continue;
                    }
                    Block block = world.getBlockAt(x + dx, checkY, z + dz);
                    if (isNearbyHazardBlock(block, config)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isNearbyHazardBlock(Block block, YuRandomTeleport.WorldConfig config) {
        // Uses the same rule as isDangerousBodyBlock: an always-dangerous block or a liquid the
        // config does not allow.
        String name = block.getType().name();
        if (isAlwaysDangerousMaterial(name)) {
            return true;
        }
        if (!config.allowWater && isWater(block)) {
            return true;
        }
        return !config.allowLava && isLava(block);
    }

    /**
     * Every one of the nine columns around the spot needs safe feet and head space and no
     * dangerous floor, and at least five of the nine floor blocks must be valid standing blocks. A
     * spot on a 2x2 ledge with air around it has only four supports and fails.
     */
    private boolean hasSafeNetherArea(World world, int x, int y, int z,
            YuRandomTeleport.WorldConfig config) {
        int supports = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block feet = world.getBlockAt(x + dx, y, z + dz);
                Block head = world.getBlockAt(x + dx, y + 1, z + dz);
                Block floor = world.getBlockAt(x + dx, y - 1, z + dz);
                if (isDangerousBodyBlock(feet, config)
                        || isDangerousBodyBlock(head, config)
                        || isDangerousStandingBlock(floor, config)) {
                    return false;
                }
                if (!isSafeBodyBlock(feet, config) || !isSafeBodyBlock(head, config)) {
                    return false;
                }
                if (isUsableSupportBlock(floor, config)) {
                    supports++;
                }
            }
        }
        return supports >= 5;
    }

    private boolean isUsableSupportBlock(Block block, YuRandomTeleport.WorldConfig config) {
        return isValidStandingBlock(block, config);
    }

    private boolean isAir(Block block) {
        // Compared by name, so no Material constant that a server version lacks is referenced.
        String name = block.getType().name();
        return name.equals("AIR") || name.equals("CAVE_AIR") || name.equals("VOID_AIR")
                || name.equals("LEGACY_AIR");
    }

    private boolean isSafeBodyBlock(Block block, YuRandomTeleport.WorldConfig config) {
        // Body space counts as safe only when it is air or an allowed liquid and not dangerous.
        if (isDangerousBodyBlock(block, config)) {
            return false;
        }
        return isAir(block) || isAllowedLiquid(block, config);
    }

    private boolean isDangerousBodyBlock(Block block, YuRandomTeleport.WorldConfig config) {
        // A block is dangerous only when it is always dangerous or a liquid the config does not
        // allow.
        String name = block.getType().name();
        if (isAlwaysDangerousMaterial(name)) {
            return true;
        }
        if (!config.allowWater && isWater(block)) {
            return true;
        }
        if (!config.allowLava && isLava(block)) {
            return true;
        }
        return false;
    }

    private boolean isDangerousStandingBlock(Block block, YuRandomTeleport.WorldConfig config) {
        String name = block.getType().name();
        if (isAlwaysDangerousMaterial(name)) {
            return true;
        }
        if (!config.allowWater && isWater(block)) {
            return true;
        }
        if (!config.allowLava && isLava(block)) {
            return true;
        }
        return false;
    }

    private boolean isAlwaysDangerousMaterial(String name) {
        // Old and new names are both listed, such as WEB and COBWEB. The MAGMA prefix matches any
        // material whose name starts that way.
        return name.equals("FIRE") || name.equals("LEGACY_FIRE")
                || name.equals("SOUL_FIRE") || name.equals("CAMPFIRE")
                || name.equals("SOUL_CAMPFIRE") || name.equals("CACTUS")
                || name.equals("SWEET_BERRY_BUSH") || name.equals("COBWEB")
                || name.equals("WEB") || name.equals("PORTAL")
                || name.equals("NETHER_PORTAL") || name.equals("END_PORTAL")
                || name.equals("END_GATEWAY") || name.startsWith("MAGMA");
    }

    private boolean isAllowedLiquid(Block block, YuRandomTeleport.WorldConfig config) {
        // A liquid counts only when the config allows that kind: water with allowWater, lava with
        // allowLava.
        return (config.allowWater && isWater(block)) || (config.allowLava && isLava(block));
    }

    private boolean isValidStandingBlock(Block block, YuRandomTeleport.WorldConfig config) {
        // The ground must be solid, not air or liquid, and not in the non-full list. If
        // allowedMaterials is set, only it decides and blockedMaterials is ignored; otherwise
        // anything not blocked passes.
        Material type = block.getType();
        if (isAir(block) || isLiquid(block) || !type.isSolid()) {
            return false;
        }
        if (!isFullStandingSurface(type)) {
            return false;
        }
        if (config.allowedMaterials != null && !config.allowedMaterials.isEmpty()) {
            return isMatchingMaterial(block, config.allowedMaterials);
        }
        return !isBlockedMaterial(block, config);
    }

    private boolean isFullStandingSurface(Material type) {
        // Rejects materials whose name matches the list in isKnownNonFullSupport.
        return !isKnownNonFullSupport(type.name());
    }

    private boolean isKnownNonFullSupport(String name) {
        // Most entries match anywhere in the name, so one entry covers many materials: STAIRS
        // matches every stair, but BED also matches BEDROCK and SNOW also matches SNOW_BLOCK, so
        // those are refused as ground as well.
        return name.contains("SLAB")
                || name.contains("STEP")
                || name.contains("STAIRS")
                || name.contains("CARPET")
                || name.contains("SNOW")
                || name.contains("BED")
                || name.contains("FENCE")
                || name.contains("WALL")
                || name.contains("PANE")
                || name.contains("BARS")
                || name.contains("TRAPDOOR")
                || name.contains("DOOR")
                || name.contains("SIGN")
                || name.contains("PLATE")
                || name.contains("BUTTON")
                || name.contains("RAIL")
                || name.contains("LADDER")
                || name.contains("VINE")
                || name.contains("SKULL")
                || name.contains("HEAD")
                || name.contains("POT")
                || name.contains("CAKE")
                || name.contains("CHEST")
                || name.contains("ANVIL")
                || name.contains("CAULDRON")
                || name.contains("DAYLIGHT")
                || name.contains("BREWING")
                || name.contains("HOPPER")
                || name.contains("ENCHANT")
                || name.contains("PISTON")
                || name.contains("PATH")
                || name.equals("SOIL")
                || name.equals("FARMLAND")
                || name.equals("WATER_LILY")
                || name.equals("LILY_PAD");
    }

    private boolean isLiquid(Block block) {
        return isWater(block) || isLava(block);
    }

    private boolean isWater(Block block) {
        // The _WATER suffix also matches names such as STATIONARY_WATER.
        String name = block.getType().name();
        return name.equals("WATER") || name.endsWith("_WATER");
    }

    private boolean isLava(Block block) {
        String name = block.getType().name();
        return name.equals("LAVA") || name.endsWith("_LAVA");
    }

    private boolean isBlockedMaterial(Block block, YuRandomTeleport.WorldConfig config) {
        // An empty or missing list blocks nothing.
        if (config.blockedMaterials != null && !config.blockedMaterials.isEmpty()) {
            return isMatchingMaterial(block, config.blockedMaterials);
        }
        return false;
    }

    private boolean isMatchingMaterial(Block block, List<String> patterns) {
        // Patterns are upper-cased; "*" matches everything, a plain pattern must equal the name,
        // and a leading or trailing star or both give a suffix, prefix or contains match. "*_log"
        // matches OAK_LOG, "stone*" matches STONE_BRICKS and "*ore*" matches DEEPSLATE_IRON_ORE; a
        // star anywhere else is compared literally.
        String materialName = block.getType().name();

        for (String pattern : patterns) {
            String p = pattern.toUpperCase();
            if (p.equals("*"))
                return true;

            if (materialName.equalsIgnoreCase(p))
                return true;

            boolean startWild = p.startsWith("*");
            boolean endWild = p.endsWith("*");

            if (startWild && endWild) {
                String inner = p.substring(1, p.length() - 1);
                if (materialName.contains(inner))
                    return true;
            } else if (startWild) {
                String suffix = p.substring(1);
                if (materialName.endsWith(suffix))
                    return true;
            } else if (endWild) {
                String prefix = p.substring(0, p.length() - 1);
                if (materialName.startsWith(prefix))
                    return true;
            }
        }
        return false;
    }

    private void logReject(World world, int x, int y, int z, String reason) {
        // Callers already test debug mode, and this method tests it again before building the
        // message.
        if (plugin.isDebug()) {
            String msg = plugin.getMessageManager().getLogMessage("debug-reject-location",
                    "world", world.getName(),
                    "x", String.valueOf(x),
                    "y", String.valueOf(y),
                    "z", String.valueOf(z),
                    "reason", reason);
            plugin.getLogger().info(msg);
        }
    }

    private void loadChunkSync(World world, int cx, int cz) {
        // A chunk already loaded is left alone; otherwise the load runs on the calling thread, and
        // on Folia callers run it on the thread that owns the chunk.
        if (!world.isChunkLoaded(cx, cz)) {
            world.loadChunk(cx, cz);
        }
    }

    private void performTeleport(Player target, Location location, CommandSender sender, boolean isSelf, double cost,
            Map<String, String> basePlaceholders, YuRandomTeleport.WorldConfig worldConfig) {
        TeleportCompat.teleport(target, location).whenComplete((success, error) ->
                plugin.getPlatformScheduler().runEntity(target,
                        () -> finishTeleport(target, location, sender, isSelf, cost, basePlaceholders,
                                error == null && Boolean.TRUE.equals(success), worldConfig)));
    }

    private void finishTeleport(Player target, Location location, CommandSender sender, boolean isSelf, double cost,
            Map<String, String> basePlaceholders, boolean success, YuRandomTeleport.WorldConfig worldConfig) {
        if (!success) {
            plugin.getLogger().warning(plugin.getMessageManager().getLogMessage("log-teleport-failed",
                    "location", location.toString()));
            plugin.getMessageManager().sendRawMessage(sender, "teleport-failed-admin");
            plugin.getCooldowns().remove(target.getUniqueId());
            cancelCountdown(target.getUniqueId());
            TeleportResult result =
                    plugin.getTeleportStateStore().complete(target, TeleportStatus.TELEPORT_FAILED, location);
            Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(target, result));
            return;
        }

        // The rescue may move the player, on Folia only after this has run, so its spot is
        // used as it is. Otherwise the location is re-read from the player, so messages and
        // placeholders show where they actually ended up.
        Location rescued = rescueIfInsideBlock(target, worldConfig);
        settlePlayer(target);
        location = rescued != null ? rescued : target.getLocation();
        World world = location.getWorld();

        plugin.getMessageManager().sendMessage(sender, "teleport-success",
                "player", target.getName(),
                "x", String.valueOf(location.getBlockX()),
                "z", String.valueOf(location.getBlockZ()),
                "world", world.getName());

        // Someone sent by another player or by the console gets their own copy of the message.
        if (!isSelf) {
            plugin.getMessageManager().sendMessage(target, "teleport-success",
                    "player", target.getName(),
                    "x", String.valueOf(location.getBlockX()),
                    "z", String.valueOf(location.getBlockZ()),
                    "world", world.getName());
        }

        // A self-teleport plays LEVEL_UP for the target, a player who sent someone else hears
        // NOTE_PLING, and a console sender gets no sound.
        if (isSelf) {
            SoundUtils.playSound(target, "LEVEL_UP", 1.0f, 1.0f);
        } else if (sender instanceof Player) {
            SoundUtils.playSound((Player) sender, "NOTE_PLING", 1.0f, 1.0f);
        }

        // Same conditions as the check before the start, so the sender's bypass skips the charge
        // here too; the balance shown is read after the withdrawal.
        if (cost > 0 && plugin.getEconomy() != null && !sender.hasPermission("yurtp.bypass.cost")) {
            plugin.getEconomy().withdrawPlayer(target, cost);

            // Notify target about deduction
            plugin.getMessageManager().sendMessage(target, "economy-withdraw",
                    "cost", String.format("%.2f", cost),
                    "balance", String.format("%.2f", plugin.getEconomy().getBalance(target)));
        }

        if (!target.hasPermission("yurtp.bypass.cooldown")) {
            // Stamped again on arrival, so the cooldown counts from arrival rather than from the
            // command.
            plugin.getCooldowns().put(target.getUniqueId(), System.currentTimeMillis());
        }

        cancelCountdown(target.getUniqueId());

        // Success commands get x and z on top of the base placeholders; no y is provided.
        Map<String, String> successPlaceholders = new HashMap<>(basePlaceholders);
        successPlaceholders.put("x", String.valueOf(location.getBlockX()));
        successPlaceholders.put("z", String.valueOf(location.getBlockZ()));
        CommandUtils.executeConsoleCommands(plugin, plugin.getCommandsOnSuccess(), successPlaceholders);

        TeleportResult result =
                plugin.getTeleportStateStore().complete(target, TeleportStatus.SUCCESS, location);
        Bukkit.getPluginManager().callEvent(new RandomTeleportCompleteEvent(target, result));
        // The check runs one tick later, after the completion event has been fired.
        schedulePostTeleportSafetyCheck(target, worldConfig);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        // First argument: reload if permitted, help, online players and worlds, filtered by the
        // typed prefix ignoring case, a player and world with the same name listed once, at most
        // 50. Second argument: world names only, so typing "wo" may suggest world and
        // world_nether.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if (sender.hasPermission("yurtp.reload")) {
                suggestions.add("reload");
            }
            suggestions.add("help");

            for (Player p : Bukkit.getOnlinePlayers()) {
                suggestions.add(p.getName());
            }
            for (World w : Bukkit.getWorlds()) {
                suggestions.add(w.getName());
            }

            return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .distinct()
                    .limit(50)
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            List<String> worlds = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) {
                worlds.add(w.getName());
            }
            return worlds.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
