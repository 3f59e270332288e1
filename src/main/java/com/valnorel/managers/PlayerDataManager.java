/*
 * Keeps an in-memory map from player UUID to PlayerData and persists the whole map to
 * playerdata.yml in the plugin data folder. Lookups through getPlayerData create missing entries
 * with the configured starting claim blocks. Grants are capped at the configured maximum, and
 * accrual adds the per-minute block amount plus one minute of playtime per call. loadAllData
 * should run before players are looked up, because loaded entries are put over any entries already
 * created. Every save rebuilds the file from the map alone.
 */
package com.valnorel.managers;

import com.valnorel.ValnoRel;
import com.valnorel.models.PlayerData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {
    
    private final ValnoRel plugin;
    private final Map<UUID, PlayerData> playerDataMap;
    private final File playerDataFile;
    
    public PlayerDataManager(ValnoRel plugin) {
        this.plugin = plugin;
        this.playerDataMap = new HashMap<>();
        this.playerDataFile = new File(plugin.getDataFolder(), "playerdata.yml");
    }
    
    /**
     * Creates and stores an entry on first lookup, so merely querying a player adds them to the
     * map and to every later save.
     */
    public PlayerData getPlayerData(UUID playerUUID) {
        return playerDataMap.computeIfAbsent(playerUUID, uuid -> 
            new PlayerData(uuid, plugin.getConfigManager().getStartingClaimBlocks())
        );
    }
    
    /**
     * Returns null for unknown players and, unlike getPlayerData, adds nothing to the map.
     */
    public PlayerData getPlayerDataIfExists(UUID playerUUID) {
        return playerDataMap.get(playerUUID);
    }
    
    public void addClaimBlocks(UUID playerUUID, int amount) {
        PlayerData data = getPlayerData(playerUUID);
        int maxBlocks = plugin.getConfigManager().getMaxClaimBlocks();
        // For example, 950 stored plus 100 with a maximum of 1000 gives 1000, and the extra 50 is
        // discarded.
        int newTotal = Math.min(data.getClaimBlocks() + amount, maxBlocks);
        data.setClaimBlocks(newTotal);
    }
    
    public boolean removeClaimBlocks(UUID playerUUID, int amount) {
        PlayerData data = getPlayerData(playerUUID);
        // The result is whatever PlayerData.removeClaimBlocks reports.
        return data.removeClaimBlocks(amount);
    }
    
    public boolean hasEnoughClaimBlocks(UUID playerUUID, int amount) {
        PlayerData data = getPlayerData(playerUUID);
        return data.hasEnoughClaimBlocks(amount);
    }
    
    public int getAvailableClaimBlocks(Player player) {
        PlayerData data = getPlayerData(player.getUniqueId());
        // Claiming already takes the cost off the stored blocks, so they are what is left.
        return data.getClaimBlocks();
    }
    
    public void accrueClaimBlocks(Player player) {
        // Goes through addClaimBlocks, so accrual stops growing once the configured maximum is
        // reached.
        int amount = plugin.getConfigManager().getClaimBlocksPerMinute();
        addClaimBlocks(player.getUniqueId(), amount);
        
        PlayerData data = getPlayerData(player.getUniqueId());
        // Playtime is kept in minutes, so each call counts as exactly one minute no matter how
        // often it is scheduled.
        data.addPlaytime(1L); // Add 1 minute
    }
    
    public void loadAllData() {
        if (!playerDataFile.exists()) {
            plugin.getLogger().info("No player data file found, starting fresh.");
            return;
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(playerDataFile);
        ConfigurationSection playersSection = config.getConfigurationSection("players");
        
        // A file without a "players" section loads nothing and leaves the map unchanged.
        if (playersSection == null) return;
        
        int loaded = 0;
        for (String key : playersSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                ConfigurationSection playerSection = playersSection.getConfigurationSection(key);
                
                // Missing keys read as 0 through the getInt and getLong defaults.
                int claimBlocks = playerSection.getInt("claimBlocks");
                long lastLogin = playerSection.getLong("lastLogin");
                long totalPlaytime = playerSection.getLong("totalPlaytime");
                
                PlayerData data = new PlayerData(uuid, claimBlocks, lastLogin, totalPlaytime);
                playerDataMap.put(uuid, data);
                loaded++;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load player data " + key + ": " + e.getMessage());
            }
        }
        
        plugin.getLogger().info("Loaded " + loaded + " player data entries.");
    }
    
    public void saveAllData() {
        // A fresh configuration each time means the file ends up holding exactly the map's entries
        // and nothing older.
        FileConfiguration config = new YamlConfiguration();
        
        for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
            String path = "players." + entry.getKey().toString();
            PlayerData data = entry.getValue();
            
            config.set(path + ".claimBlocks", data.getClaimBlocks());
            config.set(path + ".lastLogin", data.getLastLogin());
            config.set(path + ".totalPlaytime", data.getTotalPlaytime());
        }
        
        try {
            if (!playerDataFile.getParentFile().exists()) {
                playerDataFile.getParentFile().mkdirs();
            }
            config.save(playerDataFile);
            plugin.getLogger().info("Saved " + playerDataMap.size() + " player data entries.");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player data: " + e.getMessage());
        }
    }
    
    public void savePlayerData(UUID playerUUID) {
        PlayerData data = playerDataMap.get(playerUUID);
        // A player with no in-memory entry causes no write at all.
        if (data == null) return;
        
        // All data shares one file, so saving a single player writes everything
        saveAllData();
    }
    
    public void putPlayerData(UUID uuid, PlayerData data) {
        // Replaces any existing entry for the same UUID.
        playerDataMap.put(uuid, data);
    }
}
