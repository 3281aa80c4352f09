package ixderex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores each player's flight state and particle choice in playerdata.yml under their UUID, and
 * keeps flight state in memory.
 */
public class PlayerDataManager {

    private final JavaPlugin plugin;
    private File playerDataFile;
    private FileConfiguration playerDataConfig;
    /**
     * Entries are never removed, so the cache grows by one per player seen.
     */
    private final Map<UUID, Boolean> flightStateCache = new HashMap<>();

    public PlayerDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        createPlayerDataFile();
    }

    // Initialize playerdata.yml
    private void createPlayerDataFile() {
        File dataFolder = plugin.getDataFolder();

        // Create plugin folder if it doesn't exist
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        // Initialize playerDataFile
        playerDataFile = new File(dataFolder, "playerdata.yml");

        // Only create the file if it doesn't exist
        if (!playerDataFile.exists()) {
            try {
                playerDataFile.createNewFile();
                plugin.getLogger().info("playerdata.yml file created successfully.");
            } catch (IOException e) {
                e.printStackTrace();
                plugin.getLogger().severe("Could not create playerdata.yml file.");
            }
        }

        // Load the file
        playerDataConfig = YamlConfiguration.loadConfiguration(playerDataFile);
    }

    // Save player flight state (with caching to reduce file writes)
    public void savePlayerFlightState(Player player, boolean isFlying) {
        UUID uuid = player.getUniqueId();

        // Check if cached and the state hasn't changed
        if (flightStateCache.containsKey(uuid) && flightStateCache.get(uuid) == isFlying) {
            return; // No change in flight state, skip saving
        }

        // Update cache and save to file
        flightStateCache.put(uuid, isFlying);
        // The key has the form "<uuid>.flying".
        playerDataConfig.set(uuid.toString() + ".flying", isFlying);
        savePlayerDataFile();
    }

    // Load player flight state (with caching)
    public boolean loadPlayerFlightState(Player player) {
        UUID uuid = player.getUniqueId();

        // Check if cached state exists
        if (flightStateCache.containsKey(uuid)) {
            // Once a player is cached, the cache wins over the file.
            return flightStateCache.get(uuid);
        }

        // Otherwise, load from the file
        boolean isFlying = playerDataConfig.getBoolean(uuid.toString() + ".flying", false);
        flightStateCache.put(uuid, isFlying); // Cache it for future access
        return isFlying;
    }

    // Save player particle choice
    public void savePlayerParticle(Player player, String particleName) {
        UUID uuid = player.getUniqueId();
        // Particle choices are not cached, so every call writes the whole file. Passing null
        // removes the entry.
        playerDataConfig.set(uuid.toString() + ".particle", particleName);
        savePlayerDataFile();
    }

    // Load player particle choice
    public String loadPlayerParticle(Player player) {
        UUID uuid = player.getUniqueId();
        return playerDataConfig.getString(uuid.toString() + ".particle", null);
    }

    // Save the playerdata.yml file
    private void savePlayerDataFile() {
        try {
            // The backup is taken before saving, so it holds the previous state on disk. Each save
            // overwrites the one backup file.
            if (plugin.getConfig().getBoolean("enable-backup", true)) {
                makeBackup();
            }

            playerDataConfig.save(playerDataFile);
            plugin.getLogger().info("Player data saved successfully.");
        } catch (IOException e) {
            e.printStackTrace();
            plugin.getLogger().severe("Could not save playerdata.yml file.");
        }
    }

    // Method to create a backup of playerdata.yml
    private void makeBackup() {
        File backupFile = new File(plugin.getDataFolder(), "playerdata_backup.yml");

        if (playerDataFile.exists()) {
            try {
                // Reading from disk rather than the in-memory config makes the backup the last
                // saved state, not the pending one.
                YamlConfiguration.loadConfiguration(playerDataFile).save(backupFile);
                plugin.getLogger().info("Backup of playerdata.yml created.");
            } catch (IOException e) {
                e.printStackTrace();
                plugin.getLogger().severe("Could not create backup of playerdata.yml.");
            }
        }
    }
}
