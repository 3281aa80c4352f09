// Stand-in for the Bukkit server: the host that loads a plug-in and holds its worlds, players, scheduler,
// listeners and commands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server implements BukkitScheduler, PluginManager {
    private final File pluginsFolder;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private JavaPlugin plugin;
    private long currentTick;
    /** What the console was shown, colour codes stripped. */
    public final List<String> consoleMessages = new ArrayList<>();
    /** The console has every permission. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(show("console", message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Prints what someone is shown, colour codes stripped, and returns that text. */
    public static String show(String who, String text) {
        String plain = ChatColor.stripColor(text);
        System.out.println("[" + who + "] " + plain);
        return plain;
    }

    /** Reads the plug-in's plugin.yml from the class loader, creates its main class and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugin.setEnabled(true);
        return plugin;
    }

    public void disable() {
        plugin.setEnabled(false);
    }

    /** A player has what was set on it, else what plugin.yml declares with default true. */
    public boolean isDefaultPermission(String permission) {
        Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
        // Only a default of true grants a permission here; Bukkit also grants "op" defaults to
        // operators and "not op" defaults to others.
        return declared != null && Boolean.TRUE.equals(declared.get("default"));
    }

    public World getWorld(String name) {
        // An unknown name creates an empty world here, where Bukkit returns null.
        return worlds.computeIfAbsent(name, World::new);
    }

    public Player join(String name) {
        Player player = new Player(this, name, new Location(getWorld("world"), 0.5, 64, 0.5));
        players.put(player.getUniqueId(), player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods are found here, whereas Bukkit also registers non-public
            // @EventHandler methods.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new SimpleEntry<>(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            // Handlers run in registration order here, with no event priorities and no
            // ignoreCancelled.
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception stops the call here; Bukkit logs it and goes on to the
                // next handler.
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line, without its slash, as the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Asks the command's completer for the last word of the line; a line ending in a space asks for the next. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> result = command == null ? null
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A delay of 0 means the next tick; a period of 0 or less runs the task once. */
    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit's scheduler instead repeats a period of 0 every tick, and only negative periods
        // run once there.
        Task scheduled = new Task(task, currentTick + Math.max(delay, 1), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    /** Runs n ticks; in each, the tasks that are due run in the order they were scheduled. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            List<Task> due;
            synchronized (this) {
                currentTick++;
                tasks.removeIf(task -> task.cancelled);
                due = tasks.stream().filter(task -> task.due <= currentTick).toList();
            }
            for (Task task : due) {
                if (task.cancelled) continue;
                task.runnable.run();
                if (task.period > 0) task.due += task.period;
                else task.cancelled = true;
            }
        }
    }
}
