package ixderex;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import org.bstats.bukkit.Metrics;

public class Main extends JavaPlugin {

    private PlayerDataManager playerDataManager;

    @Override
    public void onEnable() {
        // Save the default config file from resources if not present
        saveDefaultConfig();

        // Initialize the PlayerDataManager
        this.playerDataManager = new PlayerDataManager(this);
        
        // Register the main command and tab completer
        FlyCommandExecutor flyCommandExecutor = new FlyCommandExecutor(this);
        // Both command names must be declared in plugin.yml, or getCommand returns null and
        // enabling fails here.
        getCommand("ffly").setExecutor(flyCommandExecutor);
        getCommand("ffly").setTabCompleter(flyCommandExecutor);
        
        // Register alias command
        getCommand("featherfly").setExecutor(flyCommandExecutor);
        
        // Register event handler
        getServer().getPluginManager().registerEvents(flyCommandExecutor, this);

        // Validate and set default values if needed
        validateConfig();
        
        // Initialize bStats Metrics
        int pluginId = 0;  // bStats plugin ID
        new Metrics(this, pluginId);
        
        getLogger().info("FeatherFly plugin enabled.");
    }

    @Override
    public void onDisable() {
        // Log a message to the console indicating plugin stop
        getLogger().info("FeatherFly plugin disabled.");
    }

    // Method to get the playerDataManager from this Main class
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    // Method to reload configuration values
    public void reloadPluginConfig() {
        // validateConfig must run after this, because reloadConfig replaces the in-memory values
        // with what is on disk.
        reloadConfig(); // Reloads the plugin config

        // Re-validate the configuration values after reloading
        validateConfig();

        getLogger().info("FeatherFly configuration reloaded.");
    }

    // Method to validate configuration values and set defaults if missing or invalid
    private void validateConfig() {
        // Every check below edits this in-memory config, and saveConfig at the end writes all
        // corrections back in one go.
        FileConfiguration config = getConfig();

        // Validate 'feathers-required'
        if (!config.contains("feathers-required") || config.getInt("feathers-required") <= 0) {
            config.set("feathers-required", 1);
            getLogger().warning("'feathers-required' missing or invalid. Setting to default (1).");
        }

        // Validate 'feathers-drained'
        if (!config.contains("feathers-drained") || config.getInt("feathers-drained") <= 0) {
            config.set("feathers-drained", 1);
            getLogger().warning("'feathers-drained' missing or invalid. Setting to default (1).");
        }

        // Validate 'drain-frequency-seconds'
        if (!config.contains("drain-frequency-seconds") || config.getInt("drain-frequency-seconds") <= 0) {
            config.set("drain-frequency-seconds", 30);
            getLogger().warning("'drain-frequency-seconds' missing or invalid. Setting to default (30).");
        }

        // Validate 'default-fly-speed'
        if (!config.contains("default-fly-speed") || config.getDouble("default-fly-speed") < 0 || config.getDouble("default-fly-speed") > 1) {
            config.set("default-fly-speed", 0.03);  // Default flying speed
            getLogger().warning("'default-fly-speed' missing or invalid. Setting to default (0.03).");
        }

        // Add a toggle for the world-settings feature
        if (!config.contains("world-settings-enabled")) {
            config.set("world-settings-enabled", false);  // Feature is disabled by default
            getLogger().info("'world-settings-enabled' not found. Setting to default (false).");
        }

        // Validate world settings only if the feature is enabled
        if (config.getBoolean("world-settings-enabled", false)) {
            if (!config.contains("world-settings")) {
                // On this pass the per-world speeds are not filled in. They are added on the next
                // validation, once the saved empty section exists.
                config.createSection("world-settings");

                getLogger().warning("'world-settings' section not found. Creating empty section.");
            } else {
    
                // Validate specific world flight speeds with custom defaults
                if (!config.contains("world-settings.world.fly-speed") || config.getDouble("world-settings.world.fly-speed") < 0 || config.getDouble("world-settings.world.fly-speed") > 1) {
                    config.set("world-settings.world.fly-speed", 0.03);  // Default for overworld
                    getLogger().warning("World 'world' fly-speed missing or invalid. Setting to default (0.03).");
                }

                if (!config.contains("world-settings.world_nether.fly-speed") || config.getDouble("world-settings.world_nether.fly-speed") < 0 || config.getDouble("world-settings.world_nether.fly-speed") > 1) {
                    config.set("world-settings.world_nether.fly-speed", 0.02);  // Default for nether
                    getLogger().warning("World 'world_nether' fly-speed missing or invalid. Setting to default (0.02).");
                }

                if (!config.contains("world-settings.world_the_end.fly-speed") || config.getDouble("world-settings.world_the_end.fly-speed") < 0 || config.getDouble("world-settings.world_the_end.fly-speed") > 1) {
                    config.set("world-settings.world_the_end.fly-speed", 0.00);  // Default for the End
                    getLogger().warning("World 'world_the_end' fly-speed missing or invalid. Setting to default (0.00).");
                }
            }
        }

        // Validate 'allow-fall-damage'
        if (!config.contains("allow-fall-damage")) {
            config.set("allow-fall-damage", true);
            getLogger().info("'allow-fall-damage' not found. Setting to default (true).");
        }

        // Validate 'display-flight-timer'
        if (!config.contains("display-flight-timer")) {
            config.set("display-flight-timer", true);
            getLogger().info("'display-flight-timer' not found. Setting to default (true).");
        }

        // Validate 'enable-backup'
        if (!config.contains("enable-backup")) {
            config.set("enable-backup", false);
            getLogger().info("'enable-backup' not found. Setting to default (false).");
        }
        
        // Validate 'enable-particle-trail'
        if (!config.contains("enable-particle-trail")) {
            config.set("enable-particle-trail", false);
            getLogger().info("'enable-particle-trail' not found. Setting to default (false).");
        }

        // Writing the corrections back means a repaired value is logged once, not on every start.
        saveConfig();
    }
}
