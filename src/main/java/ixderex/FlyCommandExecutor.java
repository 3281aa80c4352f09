/*
 * Lets survival and adventure players pay feathers for flight: /ffly spends a configured number of
 * feathers to allow flight, and a once-a-second drain task counts remainingSeconds down only while
 * the player is actually flying. Each time that countdown reaches zero the task takes more
 * feathers, and it switches flight off when the inventory runs short. A separate timer task reads
 * the same countdown to show it on the action bar, so during flight the drain task writes it and
 * the timer only reads it. Event handlers keep this state consistent across flight toggles,
 * game-mode and world changes, joins and quits, and restore saved flight through the player data
 * manager. Right-clicking a feather while flying gives a ten-second speed boost, an optional
 * particle trail follows flying players, and fall damage is either cancelled or recomputed from
 * tracked heights.
 */
package ixderex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as executor and tab completer for the featherfly and ffly command names it checks, and as
 * an event listener. All per-player state lives in the UUID-keyed maps below, and each repeating
 * task is stored so that a later start or stop can cancel it.
 */
public class FlyCommandExecutor implements CommandExecutor, TabCompleter, Listener {
    private final JavaPlugin plugin;
    private final PlayerDataManager playerDataManager;

    /**
     * True only for players whose flight this class switched on. Handlers check it instead of
     * getAllowFlight so they ignore flight granted some other way, and a false entry is read the
     * same as a missing one.
     */
    private final Map<UUID, Boolean> featherFlyEnabled = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> drainTasks = new ConcurrentHashMap<>();
    /**
     * A timer is started when feather flight begins in the air or on takeoff. It is removed when
     * the player lands, disables or quits, or when the timer itself finds that flight is no longer
     * allowed.
     */
    private final Map<UUID, BukkitTask> flightTimerTasks = new ConcurrentHashMap<>();
    /**
     * Highest Y seen during the current unpowered fall, which onPlayerMove uses to work out
     * landing damage. It is removed whenever flight, gliding, liquid or a landing ends the fall.
     */
    private final Map<UUID, Double> fallStartY = new ConcurrentHashMap<>();
    /**
     * Seconds of flying left before the next feather drain. The drain task and the enable and
     * restore paths write it, and the action-bar timer reads it.
     */
    private final Map<UUID, Long> remainingSeconds = new ConcurrentHashMap<>();
    /**
     * A present key means a boost is running. That blocks a second boost and stops onPlayerMove
     * from resetting the boosted speed.
     */
    private final Map<UUID, BukkitTask> activeBoosts = new ConcurrentHashMap<>();

    /**
     * Cache of each player's chosen trail particle, filled by the command, on join, or lazily from
     * saved data.
     */
    private final Map<UUID, Particle> playerParticles = new ConcurrentHashMap<>();
    /**
     * One running trail per player, so starting a new trail can cancel the previous one.
     */
    private final Map<UUID, BukkitTask> particleTasks = new ConcurrentHashMap<>();
    /**
     * Players whose slow falling came from applySlowFalling. Only that effect is removed again.
     */
    private final Set<UUID> slowFallingApplied = ConcurrentHashMap.newKeySet();

    /**
     * 600 ticks at 20 ticks per second gives 30 seconds of slow falling after flight is disabled.
     */
    private static final int SLOW_FALLING_DURATION = 30 * 20;

    /**
     * Used only as the fallback when the config has no default-fly-speed entry.
     */
    private static final float DEFAULT_FLY_SPEED = 0.03f;

    /**
     * Multiplied by 20 to get the 200-tick delay before a boost ends.
     */
    private static final int BOOST_DURATION_SECONDS = 10;

    private static final String MSG_FF = "§f§lFeather§d§lFly: ";
    private static final String MSG_FB = "§f§lFeather§d§lBoost: ";
    private static final String MSG_FF_PARTICLE = "§f§lFeather§d§lFly ";

    /**
     * Allow-list of upper-case names; user input and saved values are upper-cased before lookup.
     * Each entry is passed to Particle.valueOf, so it must match a Particle constant exactly.
     */
    private static final List<String> ALLOWED_PARTICLES = List.of(
            "ENCHANT", "FLAME", "SOUL_FIRE_FLAME", "CHERRY_LEAVES", "END_ROD",
            "HEART", "CLOUD", "SNOWFLAKE", "CRIT", "NAUTILUS",
            "PORTAL", "SOUL", "SMALL_FLAME", "ENCHANTED_HIT", "ELECTRIC_SPARK"
    );

    public FlyCommandExecutor(JavaPlugin plugin) {
        this.plugin = plugin;
        // The plugin instance must be Main, or this cast throws ClassCastException.
        this.playerDataManager = ((Main) plugin).getPlayerDataManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Command names are compared case-insensitively, and any other command falls through to
        // return false.
        if (command.getName().equalsIgnoreCase("featherfly")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                // Only players are permission-checked, so non-player senders such as the console
                // reload without a check.
                if (sender instanceof Player && !sender.hasPermission("featherfly.admin")) {
                    sender.sendMessage("§cYou do not have permission to reload the configuration.");
                    return true;
                }
                ((Main) plugin).reloadPluginConfig();
                // Running tasks captured the old drain frequency when they started, so they are
                // restarted to pick up the reloaded value.
                updateDrainTasks();
                sender.sendMessage("§aFeatherFly configuration reloaded successfully.");
                return true;
            }
            // Any other argument list gets the usage text, and returning true suppresses Bukkit's
            // own usage message.
            sender.sendMessage("§cUsage: /featherfly reload");
            return true;

        } else if (command.getName().equalsIgnoreCase("ffly")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command can only be run by a player!");
                return true;
            }

            // The particle subcommand is handled before the ffly.use check, so it needs only
            // ffly.particle.
            if (args.length >= 1 && args[0].equalsIgnoreCase("particle")) {
                return handleParticleCommand(player, args);
            }

            if (!player.hasPermission("ffly.use")) {
                player.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }

            // Creative and spectator already grant flight, so feather flight is refused there.
            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                player.sendMessage("§cFeatherFly is disabled in Creative/Spectator mode.");
                return true;
            }

            if (!isFeatherFlyEnabledForWorld(player)) {
                player.sendMessage("§cFeatherFly is disabled in this world.");
                return true;
            }

            // The toggle keys off getAllowFlight, not featherFlyEnabled, so this command switches
            // off any player who is allowed to fly for any reason.
            if (player.getAllowFlight()) {
                disableFeatherFly(player, true);
            } else {
                enableFeatherFly(player);
            }
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null for other commands lets Bukkit fall back to its default completions.
        if (!command.getName().equalsIgnoreCase("ffly")) return null;
        if (!(sender instanceof Player player)) return Collections.emptyList();

        // Only the particle subcommand is offered, and only with ffly.particle. Matching is a
        // case-insensitive prefix test, so an empty first argument lists it.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (player.hasPermission("ffly.particle")) {
                subs.add("particle");
            }

            return subs.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("particle")) {
            if (!player.hasPermission("ffly.particle")) {
                return Collections.emptyList();
            }
            // Offers lower-cased allow-list names that start with the typed text; for example,
            // "so" gives soul_fire_flame and soul.
            return ALLOWED_PARTICLES.stream()
                    .map(s -> s.toLowerCase())
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private boolean handleParticleCommand(Player player, String[] args) {
        if (!player.hasPermission("ffly.particle")) {
            player.sendMessage("§cYou don't have permission to change particles!");
            return true;
        }
        // With no particle name, shows the current choice (from the cache, saved data or the
        // ENCHANT default) and the full option list.
        if (args.length < 2) {
            Particle current = getPlayerParticle(player);
            player.sendMessage(MSG_FF_PARTICLE + "§fParticle: §e" + current.name().toLowerCase());
            // The prefix colours the first name, and each separator resets the colour before the
            // next name, giving a gray-separated list.
            String options = ALLOWED_PARTICLES.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.joining("§7, §e", "§e", ""));
            player.sendMessage("§7Options: " + options);
            return true;
        }
        // Upper-casing makes the check case-insensitive: "Flame" becomes FLAME and matches.
        String input = args[1].toUpperCase();
        if (!ALLOWED_PARTICLES.contains(input)) {
            String options = ALLOWED_PARTICLES.stream()
                    .map(String::toLowerCase)
                    .collect(Collectors.joining("§7, §c", "§c", ""));
            player.sendMessage("§cInvalid particle! Options: " + options);
            return true;
        }
        Particle chosen = Particle.valueOf(input);
        UUID id = player.getUniqueId();
        // The choice is cached and saved together so it survives a rejoin. A running trail picks
        // up the new particle on its next spawn because it calls getPlayerParticle on every run.
        playerParticles.put(id, chosen);
        playerDataManager.savePlayerParticle(player, chosen.name());
        player.sendMessage(MSG_FF_PARTICLE + "§fParticle: §e" + chosen.name().toLowerCase() + " §aequipped");
        return true;
    }

    /**
     * Restarts every tracked drain and timer task after a reload. A restarted drain resets the
     * countdown to the full configured frequency. Players who no longer qualify just have their
     * task cancelled.
     */
    public void updateDrainTasks() {
        // The ConcurrentHashMap key-set iterator does not throw while startDrainTask removes and
        // re-puts the same key during the loop.
        for (UUID id : drainTasks.keySet()) {
            Player p = Bukkit.getPlayer(id);
            BukkitTask t = drainTasks.get(id);
            if (t != null) t.cancel();
            if (p != null && p.isOnline()
                    && p.getAllowFlight()
                    && p.getGameMode() != GameMode.CREATIVE
                    && p.getGameMode() != GameMode.SPECTATOR) {
                long freq = plugin.getConfig().getInt("drain-frequency-seconds", 30);
                remainingSeconds.put(id, freq);
                startDrainTask(p);
            }
        }
        // A timer captures the frequency only as its fallback value, so restarting it keeps that
        // fallback in step with the reloaded config.
        for (UUID id : flightTimerTasks.keySet()) {
            Player p = Bukkit.getPlayer(id);
            BukkitTask t = flightTimerTasks.get(id);
            if (t != null) t.cancel();
            if (p != null && p.isOnline() && p.getAllowFlight() && p.isFlying()) {
                startFlightTimer(p);
            }
        }
    }

    /**
     * Feathers are checked and paid before flight is allowed. With feathers-required 3 and stacks
     * of 2 and 5, contains passes on the total of 7, and removeFeathers takes 2 and then 1.
     */
    private void enableFeatherFly(Player player) {
        FileConfiguration cfg = plugin.getConfig();
        int required = cfg.getInt("feathers-required", 1);
        Inventory inv = player.getInventory();
        if (!inv.contains(Material.FEATHER, required)) {
            String featherWord = required == 1 ? "feather" : "feathers";
            player.sendMessage("§fYou need §c§l" + required + " " + featherWord + "§f.");
            return;
        }
        removeFeathers(inv, required);
        player.setAllowFlight(true);
        setFlightSpeed(player);
        player.sendMessage(MSG_FF + "§aEnabled");
        // Slow falling is removed only if disableFeatherFly added it, so effects from potions stay
        // untouched.
        if (slowFallingApplied.remove(player.getUniqueId())) {
            player.removePotionEffect(PotionEffectType.SLOW_FALLING);
        }
        UUID id = player.getUniqueId();
        featherFlyEnabled.put(id, true);
        playerDataManager.savePlayerFlightState(player, true);
        long freq = cfg.getInt("drain-frequency-seconds", 30);
        // A positive leftover countdown is kept; a missing or used-up one restarts at the full
        // frequency, for example 30 seconds.
        if (!remainingSeconds.containsKey(id) || remainingSeconds.get(id) <= 0) {
            remainingSeconds.put(id, freq);
        }
        // Discards any stale fall height so it cannot feed a later landing check.
        fallStartY.remove(id);
        startDrainTask(player);
        // The action-bar timer starts here only if the player is already airborne; otherwise
        // onPlayerToggleFlight starts it at takeoff.
        if (player.isFlying()) startFlightTimer(player);
        if (cfg.getBoolean("enable-particle-trail", false)) startParticleTrail(player);
    }

    /**
     * Tears down the countdown, drain and timer state. The boost and the particle trail are left
     * running: the trail ends itself once flight is no longer allowed, and the boost's end
     * restores speed only for enabled players.
     */
    private void disableFeatherFly(Player player, boolean showMessage) {
        UUID id = player.getUniqueId();
        // In creative or spectator the mode's own flight is left allowed, which is why
        // onGameModeChange defers its call by a tick.
        if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            player.setAllowFlight(false);
        }
        if (showMessage) player.sendMessage(MSG_FF + "§cDisabled");
        featherFlyEnabled.put(id, false);
        playerDataManager.savePlayerFlightState(player, false);
        // Slow falling keeps a player who was in the air from taking a full fall. It is added only
        // when no slow falling is already present.
        applySlowFalling(player);
        fallStartY.remove(id);
        cancelFlightTimer(player);
        clearActionBar(player);
        BukkitTask drainTask = drainTasks.remove(id);
        if (drainTask != null) drainTask.cancel();
        // Dropping the countdown means the next enable starts from the full frequency.
        remainingSeconds.remove(id);
    }

    /**
     * Replaces any earlier drain task for the player. The frequency is read once here, so a config
     * reload needs updateDrainTasks before it takes effect.
     */
    private void startDrainTask(Player p) {
        UUID id = p.getUniqueId();
        BukkitTask old = drainTasks.remove(id);
        if (old != null) old.cancel();
        final int freq = plugin.getConfig().getInt("drain-frequency-seconds", 30);
        // putIfAbsent keeps a countdown that the enable or restore path has already set.
        remainingSeconds.putIfAbsent(id, (long) freq);
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(id);
                if (player == null || !player.isOnline()) {
                    this.cancel();
                    drainTasks.remove(id);
                    return;
                }
                // In creative or spectator the task pauses rather than ending, and the countdown
                // does not move.
                if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                    return;
                }
                // Time counts only while the player is actually flying, not while walking with
                // flight allowed.
                if (!player.isFlying()) {
                    return;
                }
                // Example with freq 30: the stored value goes 30, 29, … 1. The run that brings it
                // to 0 drains feathers-drained feathers and stores 30 again, so each drain costs
                // 30 flying seconds.
                long rem = remainingSeconds.getOrDefault(id, (long) freq);
                rem--;
                if (rem <= 0) {
                    int needed = plugin.getConfig().getInt("feathers-drained", 1);
                    int total = countFeathers(player.getInventory());
                    // The drain is all-or-nothing: with 1 feather left and 2 needed, none are
                    // removed and flight ends.
                    if (total < needed) {
                        player.sendMessage(MSG_FF + "§cDisabled §7(no feathers)");
                        // The task has already sent its own reason, so disableFeatherFly is told
                        // not to send the generic message.
                        disableFeatherFly(player, false);
                        this.cancel();
                        drainTasks.remove(id);
                        return;
                    }
                    removeFeathers(player.getInventory(), needed);
                    rem = freq;
                }
                remainingSeconds.put(id, rem);
            }
        }.runTaskTimer(plugin, 20L, 20L);
        drainTasks.put(id, task);
    }

    private int countFeathers(Inventory inv) {
        int sum = 0;
        // Sums every feather stack in the contents and skips empty slots, which can be null.
        for (ItemStack it : inv.getContents()) {
            if (it != null && it.getType() == Material.FEATHER) sum += it.getAmount();
        }
        return sum;
    }

    /**
     * Replaces any earlier timer and shows the shared countdown every 20 ticks, starting at once.
     * It never changes remainingSeconds, so the display follows whatever the drain task last
     * stored.
     */
    private void startFlightTimer(Player p) {
        cancelFlightTimer(p);
        UUID id = p.getUniqueId();
        final int freq = plugin.getConfig().getInt("drain-frequency-seconds", 30);
        BukkitTask timerTask = new BukkitRunnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(id);
                // The task ends itself once flight is no longer allowed, which covers disable
                // paths that never call cancelFlightTimer.
                if (player == null || !player.isOnline() || !player.getAllowFlight()) {
                    this.cancel();
                    flightTimerTasks.remove(id);
                    return;
                }
                if (!player.isFlying()) return;
                // With "display-flight-timer" off the countdown still runs, but is not shown.
                if (!plugin.getConfig().getBoolean("display-flight-timer", true)) return;
                // Falls back to the captured frequency when no countdown is stored yet.
                long rem = remainingSeconds.getOrDefault(id, (long) freq);
                sendActionBar(player, rem);
            }
        }.runTaskTimer(plugin, 0L, 20L);
        flightTimerTasks.put(id, timerTask);
    }

    private void cancelFlightTimer(Player p) {
        UUID id = p.getUniqueId();
        BukkitTask task = flightTimerTasks.remove(id);
        if (task != null) task.cancel();
    }

    /**
     * Builds the action-bar text "FeatherFly: 30s" from four bold components, with only "Fly" in
     * light purple. Action-bar text replaces the previous text instead of stacking up in chat.
     */
    private void sendActionBar(Player p, long secondsRemaining) {
        TextComponent part1 = new TextComponent("Feather");
        part1.setBold(true);
        part1.setColor(ChatColor.WHITE);
        TextComponent part2 = new TextComponent("Fly");
        part2.setBold(true);
        part2.setColor(ChatColor.LIGHT_PURPLE);
        TextComponent part3 = new TextComponent(": ");
        part3.setBold(true);
        part3.setColor(ChatColor.WHITE);
        TextComponent part4 = new TextComponent(secondsRemaining + "s");
        part4.setBold(true);
        part4.setColor(ChatColor.WHITE);
        TextComponent msg = new TextComponent();
        msg.addExtra(part1);
        msg.addExtra(part2);
        msg.addExtra(part3);
        msg.addExtra(part4);
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, msg);
    }

    /**
     * An empty action-bar component removes the countdown at once instead of leaving it until it
     * fades. Offline players are skipped.
     */
    private void clearActionBar(Player p) {
        if (p.isOnline()) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    new TextComponent(""));
        }
    }

    /**
     * isFlying gives the state being entered: landing stops and clears the countdown display, and
     * taking off starts it again. Players without feather flight are ignored.
     */
    @EventHandler
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        if (!featherFlyEnabled.getOrDefault(id, false)) return;
        if (!event.isFlying()) {
            cancelFlightTimer(p);
            clearActionBar(p);
        } else {
            startFlightTimer(p);
        }
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        GameMode newMode = event.getNewGameMode();
        if (!featherFlyEnabled.getOrDefault(id, false)) return;

        // The event fires before the mode changes, so disabling waits one tick. By then
        // getGameMode reports creative or spectator, and disableFeatherFly leaves that mode's
        // flight allowed while still tearing down the feather state.
        if (newMode == GameMode.CREATIVE || newMode == GameMode.SPECTATOR) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (p.isOnline()) {
                        disableFeatherFly(p, true);
                    }
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Nothing is consumed unless every check passes: a right-click, a feather in the main
        // hand, feather flight, actually flying, no boost already running, and ffly.use.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() != Material.FEATHER) return;
        if (!featherFlyEnabled.getOrDefault(id, false)) return;
        if (!p.isFlying()) return;
        if (activeBoosts.containsKey(id)) return;

        if (!p.hasPermission("ffly.use")) return;

        // Consumes exactly one feather from the held stack and clears the slot when it was the
        // last one.
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
        } else {
            p.getInventory().setItemInMainHand(null);
        }

        // Doubles the configured speed, capped at Bukkit's maximum fly speed of 1.0. A speed of
        // 0.03 becomes 0.06, while 0.6 would give 1.2 and is cut to 1.0.
        float normalSpeed = getConfigFlightSpeed(p);
        float boostedSpeed = Math.min(normalSpeed * 2, 1.0f);
        p.setFlySpeed(boostedSpeed);
        p.sendMessage(MSG_FB + "§aActivated");

        BukkitTask boostTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task removes itself from activeBoosts first, so a new boost is possible
                // afterwards even if the player went offline. The speed is restored only if
                // feather flight is still on.
                activeBoosts.remove(id);
                Player player = Bukkit.getPlayer(id);
                if (player != null && player.isOnline()) {
                    if (featherFlyEnabled.getOrDefault(id, false)) {
                        setFlightSpeed(player);
                    }
                    player.sendMessage(MSG_FB + "§cDeactivated");
                }
            }
        }.runTaskLater(plugin, BOOST_DURATION_SECONDS * 20L);
        activeBoosts.put(id, boostTask);
    }


    /**
     * Checks the cache first, then the saved value, which is used only if it is on the allow-list
     * and a real Particle constant. Anything else falls back to ENCHANT, which is not cached.
     */
    private Particle getPlayerParticle(Player p) {
        UUID id = p.getUniqueId();
        if (playerParticles.containsKey(id)) {
            return playerParticles.get(id);
        }

        String saved = playerDataManager.loadPlayerParticle(p);
        if (saved != null && ALLOWED_PARTICLES.contains(saved.toUpperCase())) {
            try {
                Particle loaded = Particle.valueOf(saved.toUpperCase());
                playerParticles.put(id, loaded);
                return loaded;
            } catch (IllegalArgumentException ignored) { }
        }

        return Particle.ENCHANT;
    }

    /**
     * Spawns one particle 0.2 blocks below the feet every 4 ticks (five times a second) while
     * flying. It replaces the player's earlier trail and ends itself once flight is no longer
     * allowed.
     */
    private void startParticleTrail(Player p) {
        UUID id = p.getUniqueId();
        // put returns the previous task, which is cancelled after the new one is registered, so at
        // most one trail per player keeps running.
        BukkitTask old = particleTasks.put(id, new BukkitRunnable() {
            @Override
            public void run() {
                Player player = Bukkit.getPlayer(id);
                // The trail stops itself once the player leaves, loses flight permission or enters
                // creative or spectator. While the player is on the ground it only idles.
                if (player == null || !player.isOnline()
                        || !player.getAllowFlight()
                        || player.getGameMode() == GameMode.CREATIVE
                        || player.getGameMode() == GameMode.SPECTATOR
                ) {
                    this.cancel();
                    return;
                }
                if (player.isFlying()) {
                    Particle particle = getPlayerParticle(player);
                    // Spawns one particle per run, spread up to 0.1 blocks sideways and 0.05
                    // vertically, with zero extra speed.
                    player.getWorld().spawnParticle(
                            particle,
                            player.getLocation().clone().add(0, -0.2, 0),
                            1,
                            0.1,
                            0.05,
                            0.1,
                            0.0
                    );
                }
            }
        }.runTaskTimer(plugin, 0L, 4L));
        if (old != null) old.cancel();
    }

    /**
     * Per-world keys use the lower-cased world name, so a world called World_Nether is read from
     * world-settings.world_nether.fly-speed. That key falls back to default-fly-speed, which in
     * turn falls back to 0.03.
     */
    private float getConfigFlightSpeed(Player p) {
        FileConfiguration cfg = plugin.getConfig();
        double spd = cfg.getDouble("default-fly-speed", DEFAULT_FLY_SPEED);
        if (cfg.getBoolean("world-settings-enabled", false)) {
            String w = p.getWorld().getName().toLowerCase();
            spd = cfg.getDouble("world-settings." + w + ".fly-speed", spd);
        }
        return (float) spd;
    }

    private void setFlightSpeed(Player p) {
        // Creative and spectator speeds are left to the game mode.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        p.setFlySpeed(getConfigFlightSpeed(p));
    }

    private void applySlowFalling(Player p) {
        // Adds 30 seconds of slow falling at amplifier 1 with ambient and particles off, and
        // records it so that only this effect is removed later. An existing slow falling effect is
        // left alone and not recorded.
        if (!p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, SLOW_FALLING_DURATION, 1, false, false));
            slowFallingApplied.add(p.getUniqueId());
        }
    }

    /**
     * Removes c feathers across stacks in slot order. With c = 5 and stacks of 3 and 4, the first
     * stack goes to 0 leaving c = 2, and the second drops to 2. Callers check the total before
     * calling.
     */
    private void removeFeathers(Inventory inv, int c) {
        for (ItemStack it : inv.getContents()) {
            if (it != null && it.getType() == Material.FEATHER) {
                int amt = it.getAmount();
                // A stack larger than what remains covers the rest and ends the loop.
                if (amt > c) {
                    it.setAmount(amt - c);
                    return;
                } else {
                    c -= amt;
                    // Empty only this stack; other identical stacks must stay untouched
                    it.setAmount(0);
                    if (c <= 0) return;
                }
            }
        }
    }

    /**
     * Block.isLiquid is true for lava as well as water, so landing in either resets fall tracking.
     */
    private boolean inWater(Player p) {
        return p.getLocation().getBlock().isLiquid();
    }

    private boolean onGround(Player p) {
        // The player counts as grounded when the block one below their location is solid.
        return p.getLocation().subtract(0, 1, 0).getBlock().getType().isSolid();
    }

    private boolean isFeatherFlyEnabledForWorld(Player player) {
        FileConfiguration config = plugin.getConfig();
        if (config.getBoolean("world-settings-enabled", false)) {
            String worldName = player.getWorld().getName().toLowerCase();
            // Worlds without an entry default to enabled, and with world settings off every world
            // is allowed.
            return config.getBoolean("world-settings." + worldName + ".enabled", true);
        }
        return true;
    }

    private int getFeatherFallingLevel(Player p) {
        ItemStack boots = p.getInventory().getBoots();
        // Returns 0 without boots, and the level comes only from the boots' enchantments.
        if (boots == null) return 0;
        return boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        FileConfiguration cfg = plugin.getConfig();
        // Defaults to false. In that case fall tracking is dropped, and onEntityDamage cancels
        // fall damage for players allowed to fly.
        boolean allowFall = cfg.getBoolean("allow-fall-damage", false);

        // Landing in liquid resets fall tracking and the slow falling from disableFeatherFly for
        // every player, enabled or not.
        if (inWater(p)) {
            fallStartY.remove(id);
            if (slowFallingApplied.remove(id)) p.removePotionEffect(PotionEffectType.SLOW_FALLING);
            return;
        }

        if (featherFlyEnabled.getOrDefault(id, false)) {
            if (!activeBoosts.containsKey(id)) {
                // The speed is reapplied on each move so a per-world setting takes effect after
                // moving between worlds. It is skipped during a boost so the doubled speed holds.
                setFlightSpeed(p);
            }
            // Covers the restore paths, which do not remove leftover slow falling from an earlier
            // disable themselves.
            if (slowFallingApplied.remove(id)) p.removePotionEffect(PotionEffectType.SLOW_FALLING);

            if (allowFall) {
                if (!p.isFlying() && !p.isGliding()) {
                    if (!onGround(p)) {
                        // While the player is falling through the air, compute keeps the larger of
                        // the stored and current Y, so a jump that rises before falling counts
                        // from its peak.
                        fallStartY.compute(id, (uuid, oldVal) -> {
                            double currentY = p.getLocation().getY();
                            return (oldVal == null || currentY > oldVal) ? currentY : oldVal;
                        });
                    }
                } else {
                    // Flying or gliding cancels the fall, so returning to flight in mid-air causes
                    // no landing damage.
                    fallStartY.remove(id);
                }

                if (onGround(p) && fallStartY.containsKey(id)) {
                    // The start height is removed on landing whether or not it causes damage, so
                    // each fall is charged only once.
                    double startY = fallStartY.remove(id);
                    double fallDistance = startY - p.getLocation().getY();
                    // Example: a fall from Y 80 to 70 is 10 blocks and gives 6 damage. Feather
                    // Falling II cuts 24 percent, giving 4.56. Levels above IV keep IV's 48
                    // percent cut, giving 3.12. Falls of 4 blocks or less do nothing.
                    if (fallDistance > 4) {
                        double damage = fallDistance - 4;
                        int ffLevel = getFeatherFallingLevel(p);
                        if (ffLevel > 0) {
                            double reduction = 0.12 * ffLevel;
                            if (reduction > 0.48) reduction = 0.48;
                            damage *= (1 - reduction);
                        }
                        if (damage > 0) {
                            p.damage(damage);
                        }
                    }
                }
            } else {
                fallStartY.remove(id);
            }
        } else {
            // Players without feather flight lose this class's slow falling once they reach solid
            // ground.
            if (onGround(p) && slowFallingApplied.remove(id)) {
                p.removePotionEffect(PotionEffectType.SLOW_FALLING);
            }
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        // Without flight allowed, slow falling from any source also cancels fall damage.
        if (!p.getAllowFlight()) {
            if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                event.setCancelled(true);
            }
            return;
        }
        // Vanilla fall damage is cancelled for every player allowed to fly, whatever granted it,
        // so with allow-fall-damage on, the damage charged in onPlayerMove is the only fall
        // damage.
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // A boost ends on any world change and the configured speed is restored, since that speed
        // can differ per world.
        cancelBoost(p);

        // In creative or spectator only the drain and timer stop, while featherFlyEnabled and the
        // saved state stay as they were.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
            BukkitTask t = drainTasks.remove(id);
            if (t != null) t.cancel();
            cancelFlightTimer(p);
            clearActionBar(p);
            return;
        }

        FileConfiguration cfg = plugin.getConfig();
        if (cfg.getBoolean("world-settings-enabled", false)) {
            String w = p.getWorld().getName().toLowerCase();
            boolean enabled = cfg.getBoolean("world-settings." + w + ".enabled", true);
            if (!enabled) {
                disableFeatherFly(p, false);
                playerDataManager.savePlayerFlightState(p, false);

                p.sendMessage("§cFeatherFly is disabled in this world.");
                return;
            }
        }

        // Restoring from the saved state costs no feathers and restarts the countdown at the full
        // frequency.
        if (playerDataManager.loadPlayerFlightState(p)) {
            p.setAllowFlight(true);
            setFlightSpeed(p);
            long freq = cfg.getInt("drain-frequency-seconds", 30);
            remainingSeconds.put(id, freq);
            p.sendMessage(MSG_FF + "§eRestored in " + p.getWorld().getName());
            featherFlyEnabled.put(id, true);
            startDrainTask(p);
            if (p.isFlying()) startFlightTimer(p);
            if (cfg.getBoolean("enable-particle-trail", false)) startParticleTrail(p);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        FileConfiguration cfg = plugin.getConfig();

        // The saved particle is cached before the game-mode check, so creative players keep their
        // choice too.
        String savedParticle = playerDataManager.loadPlayerParticle(p);
        if (savedParticle != null && ALLOWED_PARTICLES.contains(savedParticle.toUpperCase())) {
            try {
                playerParticles.put(id, Particle.valueOf(savedParticle.toUpperCase()));
            } catch (IllegalArgumentException ignored) { }
        }

        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        if (cfg.getBoolean("world-settings-enabled", false)) {
            String w = p.getWorld().getName().toLowerCase();
            boolean enabled = cfg.getBoolean("world-settings." + w + ".enabled", true);
            if (!enabled) {
                disableFeatherFly(p, false);
                playerDataManager.savePlayerFlightState(p, false);
                return;
            }
        }

        if (playerDataManager.loadPlayerFlightState(p)) {
            // Flight is allowed at once. The speed, countdown, flag and tasks follow 5 ticks
            // later, and only if the player is still online.
            p.setAllowFlight(true);
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!p.isOnline()) return;
                    setFlightSpeed(p);
                    long freq = cfg.getInt("drain-frequency-seconds", 30);
                    remainingSeconds.put(id, freq);
                    p.sendMessage(MSG_FF + "§eRestored on login");
                    featherFlyEnabled.put(id, true);
                    startDrainTask(p);
                    if (p.isFlying()) startFlightTimer(p);
                    if (cfg.getBoolean("enable-particle-trail", false)) startParticleTrail(p);
                }
            }.runTaskLater(plugin, 5L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // Saves whatever getAllowFlight reports, so flight granted by other means is also recorded
        // as on.
        playerDataManager.savePlayerFlightState(p, p.getAllowFlight());
        cancelFlightTimer(p);
        clearActionBar(p);
        cancelBoost(p);
        BukkitTask t = drainTasks.remove(id);
        if (t != null) t.cancel();

        // Only the particle cache is cleared, and it is refilled on the next join. The trail task
        // stops itself once the player is offline.
        playerParticles.remove(id);
    }

    /**
     * Cancels a pending boost end. Because that task will no longer run, the configured speed is
     * restored here for online players who still have feather flight.
     */
    private void cancelBoost(Player p) {
        UUID id = p.getUniqueId();
        BukkitTask boost = activeBoosts.remove(id);
        if (boost != null) {
            boost.cancel();
            if (p.isOnline() && featherFlyEnabled.getOrDefault(id, false)) {
                setFlightSpeed(p);
            }
        }
    }
}
