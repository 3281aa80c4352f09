/*
 * Starts a fresh server and plug-in over a JUnit temporary plugins folder, and lets tests join
 * players with feather stacks, run commands as them and read back chat, feather counts and the
 * saved player file. start must run first, since the other helpers use the server or plug-in it
 * sets.
 */
package ixderex;

import java.io.File;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in as the stand-in server does, over a temporary plugins folder. */
abstract class PluginTestBase {
    /**
     * JUnit gives each test method its own empty folder, so no file carries over between tests.
     */
    @TempDir
    File plugins;
    Server server;
    Main plugin;

    File dataFile(String name) {
        return new File(plugins, "FeatherFly/" + name);
    }

    Main start() throws Exception {
        server = new Server(plugins);
        plugin = (Main) server.load(getClass().getClassLoader());
        return plugin;
    }

    /**
     * Changes the loaded configuration in memory only, not config.yml.
     */
    void config(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    Player join(String name, int... featherStacks) {
        Player player = server.join(name);
        for (int amount : featherStacks) player.getInventory().addItem(new ItemStack(Material.FEATHER, amount));
        return player;
    }

    void cmd(Player player, String line) {
        server.dispatchCommand(player, line);
    }

    static String last(Player player) {
        return player.messages.get(player.messages.size() - 1);
    }

    static int feathers(Player player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(s -> s != null && s.getType() == Material.FEATHER).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Reads playerdata.yml from disk each time, so only saved values show, as text such as "true".
     */
    Object saved(Player player, String key) {
        return YamlConfiguration.loadConfiguration(dataFile("playerdata.yml")).getString(player.getUniqueId() + "." + key);
    }
}
