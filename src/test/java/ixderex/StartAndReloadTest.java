/*
 * Checks start-up and /featherfly reload: a config.yml holding feathers-required 0 is written
 * before start, and the plug-in must raise it to 1, add missing keys, write its data files and
 * have its commands and fall listener working. Reload must come from a sender with permission and
 * must read the file as changed on disk.
 */
package ixderex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartAndReloadTest extends PluginTestBase {

    @Test
    void startRepairsConfigAndRegistersCommandsAndListener() throws Exception {
        // The data folder must exist before the file is written, and start comes after so the
        // plug-in reads that file.
        dataFile("").mkdirs();
        Files.writeString(dataFile("config.yml").toPath(), "feathers-required: 0\n");
        start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(1, config.getInt("feathers-required"));
        assertEquals(30, config.getInt("drain-frequency-seconds"));
        assertTrue(config.getBoolean("display-flight-timer", false));
        assertTrue(dataFile("playerdata.yml").exists());
        assertTrue(new File(plugins, "bStats/config.yml").exists());

        Player steve = join("steve");
        cmd(steve, "ffly");
        // No feathers, so /ffly refuses with the repaired cost of 1, in the singular.
        assertEquals("You need 1 feather.", last(steve));
        cmd(steve, "featherfly");
        assertEquals("Usage: /featherfly reload", last(steve));
        steve.setAllowFlight(true);
        // A player allowed to fly keeps full health after this fall, which needs the listener
        // registered.
        steve.fall(5);
        assertEquals(20, steve.getHealth());
    }

    @Test
    void reloadFromConsoleOnlyForAdmins() throws Exception {
        start();
        // Only the file changes; the loaded value stays 1 until a reload.
        Files.writeString(dataFile("config.yml").toPath(), "feathers-required: 3\n");
        Player steve = join("steve");

        cmd(steve, "featherfly reload");
        assertEquals("You do not have permission to reload the configuration.", last(steve));
        assertEquals(1, plugin.getConfig().getInt("feathers-required"));

        server.dispatchCommand(server.console, "featherfly reload");
        assertEquals("FeatherFly configuration reloaded successfully.", server.consoleMessages.get(0));
        assertEquals(3, plugin.getConfig().getInt("feathers-required"));

        // An unknown subcommand gets the usage line.
        server.dispatchCommand(server.console, "featherfly restart");
        assertEquals("Usage: /featherfly reload", server.consoleMessages.get(1));
    }
}
