package com.valnorel.config;

import com.valnorel.ValnoRel;
import com.valnorel.migration.MigrationPlayerMode;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages plugin configuration
 */
public class ConfigManager {
    
    private final ValnoRel plugin;
    /**
     * Not final because reload() swaps in a new object; every getter reads this field, so each
     * call sees the most recent reload.
     */
    private FileConfiguration config;
    
    public ConfigManager(ValnoRel plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }
    
    /**
     * Reloads the configuration
     */
    public void reload() {
        // Bukkit's reloadConfig builds a fresh configuration object, so the cached reference has
        // to be fetched again below or the getters would keep serving the values from before the
        // reload.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }
    
    // ==========================================
    // CLAIM MODE
    // ==========================================
    
    public ClaimMode getClaimMode() {
        // Unknown or misspelled modes fall back to CHUNK inside fromString.
        return ClaimMode.fromString(config.getString("claim-mode", "CHUNK"));
    }
    
    // ==========================================
    // ECONOMY
    // ==========================================
    
    public int getStartingClaimBlocks() {
        return config.getInt("economy.starting-claim-blocks", 100);
    }
    
    public int getClaimBlocksPerMinute() {
        return config.getInt("economy.claim-blocks-per-minute", 1);
    }
    
    public int getMaxClaimBlocks() {
        return config.getInt("economy.max-claim-blocks", 10000);
    }
    
    // ==========================================
    // CLAIMS
    // ==========================================
    
    public int getMinClaimSize() {
        return config.getInt("claims.min-claim-size", 25);
    }
    
    public int getMaxClaimSize() {
        return config.getInt("claims.max-claim-size", 10000);
    }
    
    public int getChunkClaimCost() {
        // Default 256 is the area of one 16x16 chunk.
        return config.getInt("claims.chunk-claim-cost", 256);
    }
    
    // ==========================================
    // PROTECTION
    // ==========================================
    
    public boolean allowPvPInClaims() {
        return config.getBoolean("protection.allow-pvp", false);
    }
    
    public boolean allowExplosions() {
        return config.getBoolean("protection.allow-explosions", false);
    }
    
    public boolean preventMobDamage() {
        return config.getBoolean("protection.prevent-mob-damage", true);
    }
    
    // ==========================================
    // WORLDGUARD
    // ==========================================
    
    public boolean isWorldGuardEnabled() {
        return config.getBoolean("worldguard.enabled", true);
    }
    
    public boolean preventClaimingInRegions() {
        return config.getBoolean("worldguard.prevent-claiming-in-regions", true);
    }
    
    // ==========================================
    // VISUALIZATION
    // ==========================================
    
    public int getParticleDistance() {
        return config.getInt("visualization.particle-distance", 50);
    }
    
    public int getParticleRefreshRate() {
        // Ticks run at 20 per second, so the default of 20 refreshes once a second.
        return config.getInt("visualization.refresh-rate-ticks", 20);
    }
    
    // ==========================================
    // BOUNDARY VISUALIZATION
    // ==========================================
    
    public boolean isBoundaryVisualizationEnabled() {
        return config.getBoolean("boundary-visualization.enabled", true);
    }
    
    public Material getCornerMaterial() {
        String materialName = config.getString("boundary-visualization.corner-material", "GOLD_BLOCK");
        return parseMaterial(materialName, Material.GOLD_BLOCK);
    }
    
    public Material getEdgeMaterial() {
        String materialName = config.getString("boundary-visualization.edge-material", "GOLD_BLOCK");
        return parseMaterial(materialName, Material.GOLD_BLOCK);
    }
    
    public Material getFirstCornerMaterial() {
        String materialName = config.getString("boundary-visualization.first-corner-material", "EMERALD_BLOCK");
        return parseMaterial(materialName, Material.EMERALD_BLOCK);
    }
    
    public Material getInspectionMaterial() {
        String materialName = config.getString("boundary-visualization.inspection-material", "DIAMOND_BLOCK");
        return parseMaterial(materialName, Material.DIAMOND_BLOCK);
    }
    
    public Material getPillarMaterial() {
        String materialName = config.getString("boundary-visualization.pillar-material", "GOLD_BLOCK");
        return parseMaterial(materialName, Material.GOLD_BLOCK);
    }
    
    public int getClaimCreationDuration() {
        return config.getInt("boundary-visualization.claim-creation-duration", 10);
    }
    
    public int getInspectionDuration() {
        return config.getInt("boundary-visualization.inspection-duration", 8);
    }
    
    public int getFirstCornerDuration() {
        return config.getInt("boundary-visualization.first-corner-duration", 60);
    }
    
    public boolean showCornerPillars() {
        return config.getBoolean("boundary-visualization.show-corner-pillars", false);
    }
    
    public int getPillarHeight() {
        return config.getInt("boundary-visualization.pillar-height", 2);
    }
    
    public int getEdgeInterval() {
        return config.getInt("boundary-visualization.edge-interval", 3);
    }
    
    /**
     * Get minimum interval for auto-calculated edges
     */
    public int getMinEdgeInterval() {
        return config.getInt("boundary-visualization.min-edge-interval", 2);
    }
    
    /**
     * Get maximum interval for auto-calculated edges
     */
    public int getMaxEdgeInterval() {
        return config.getInt("boundary-visualization.max-edge-interval", 10);
    }
    
    /**
     * Calculate smart edge interval based on claim size
     * Larger claims get larger intervals
     * 
     * @param claimWidth Width of claim
     * @param claimLength Length of claim
     * @return Calculated edge interval
     */
    public int calculateEdgeInterval(int claimWidth, int claimLength) {
        // Integer division throughout. Example: a 40x60 claim averages 50, giving 50 / 10 = 5,
        // which is inside the default range 2..10. A 10x10 claim gives 1, raised to 2, and 300x200
        // gives 25, lowered to 10.
        int avgSize = (claimWidth + claimLength) / 2;
        
        // Calculate interval: larger claims = larger intervals
        int interval = avgSize / 10; // Rough scaling
        
        // Clamp between min and max
        int min = getMinEdgeInterval();
        int max = getMaxEdgeInterval();
        
        // Math.max is applied last, so if min is configured above max the result is always min.
        return Math.max(min, Math.min(max, interval));
    }
    
    public int getUnstuckCooldown() {
        return config.getInt("advanced.unstuck-cooldown", 60);
    }
    
    /**
     * Parse material safely with fallback
     * @param materialName Material name from config
     * @param fallback Fallback material if invalid
     * @return Parsed material or fallback
     */
    private Material parseMaterial(String materialName, Material fallback) {
        // A missing or empty value returns the fallback without logging a warning.
        if (materialName == null || materialName.isEmpty()) {
            return fallback;
        }
        
        try {
            // The name is upper-cased first, so case does not matter. It must be an enum constant
            // name such as GOLD_BLOCK; a namespaced key fails valueOf and takes the fallback.
            Material material = Material.valueOf(materialName.toUpperCase());
            // Item-only materials are rejected, so these getters only ever return a block
            // material.
            if (!material.isBlock()) {
                plugin.getLogger().warning("Material '" + materialName + "' is not a block! Using fallback: " + fallback);
                return fallback;
            }
            return material;
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid material '" + materialName + "'! Using fallback: " + fallback);
            return fallback;
        }
    }
    
    /**
     * Gets notification setting
     * @param notificationType The notification type
     * @return true if enabled
     */
    public boolean isNotificationEnabled(String notificationType) {
        // A generic lookup that defaults to true for any key. For "entering-claim" and
        // "leaving-claim" this default differs from the dedicated getters below, which default to
        // false.
        return config.getBoolean("notifications." + notificationType, true);
    }
    
    /**
     * Gets whether to show claim created notifications
     */
    public boolean showClaimCreatedNotification() {
        return config.getBoolean("notifications.claim-created", true);
    }
    
    /**
     * Gets whether to show claim deleted notifications
     */
    public boolean showClaimDeletedNotification() {
        return config.getBoolean("notifications.claim-deleted", true);
    }
    
    /**
     * Gets whether to show trust added notifications
     */
    public boolean showTrustAddedNotification() {
        return config.getBoolean("notifications.trust-added", true);
    }
    
    /**
     * Gets whether to show trust removed notifications
     */
    public boolean showTrustRemovedNotification() {
        return config.getBoolean("notifications.trust-removed", true);
    }
    
    /**
     * Gets whether to show entering claim notifications
     */
    public boolean showEnteringClaimNotification() {
        // Defaults to false, unlike most notification toggles, so it shows nothing until it is
        // turned on.
        return config.getBoolean("notifications.entering-claim", false);
    }
    
    /**
     * Gets whether to show leaving claim notifications
     */
    public boolean showLeavingClaimNotification() {
        return config.getBoolean("notifications.leaving-claim", false);
    }
    
    /**
     * Gets whether to show protection denied notifications
     */
    public boolean showProtectionDeniedNotification() {
        return config.getBoolean("notifications.protection-denied", true);
    }
    
    /**
     * Gets whether to show admin action notifications
     */
    public boolean showAdminActionsNotification() {
        return config.getBoolean("notifications.admin-actions", true);
    }
    
    /**
     * Gets whether to show tool usage notifications
     */
    public boolean showToolUsageNotification() {
        return config.getBoolean("notifications.tool-usage", true);
    }
    
    /**
     * Gets whether to show the startup banner
     */
    public boolean showStartupBanner() {
        return config.getBoolean("advanced.show-startup-banner", true);
    }
    
    /**
     * Check if automatic claim migration is enabled
     * @return true if migration enabled
     */
    public boolean isMigrationEnabled() {
        return config.getBoolean("migration.enabled", false);
    }
    
    /**
     * Check if migration preview mode is enabled
     * @return true if preview mode enabled
     */
    public boolean isMigrationPreviewMode() {
        return config.getBoolean("migration.preview-mode", false);
    }
    
    /**
     * Get player data migration mode
     * @return Player migration mode
     */
    public MigrationPlayerMode getPlayerMigrationMode() {
        String mode = config.getString("migration.player-data-mode", "MERGE");
        return MigrationPlayerMode.fromString(mode);
    }
    
    /**
     * Check if admin claims should be migrated
     * @return true if admin claims should be migrated
     */
    public boolean isMigrateAdminClaims() {
        return config.getBoolean("migration.migrate-admin-claims", false);
    }
    
    /**
     * Check if auto-backup is enabled during migration
     * @return true if auto-backup enabled
     */
    public boolean isMigrationAutoBackup() {
        return config.getBoolean("migration.safety.auto-backup", true);
    }
    
    /**
     * Check if duplicate claim prevention is enabled
     * @return true if duplicate prevention enabled
     */
    public boolean isPreventDuplicateClaims() {
        return config.getBoolean("migration.safety.prevent-duplicate-claims", true);
    }
    
    /**
     * Check if migration logging is enabled
     * @return true if logging enabled
     */
    public boolean isWriteMigrationLog() {
        return config.getBoolean("migration.safety.write-migration-log", true);
    }
    
    /**
     * Check if territory notifications are enabled
     * @return true if enabled
     */
    public boolean isTerritoryNotificationsEnabled() {
        return config.getBoolean("territory-notifications.enabled", true);
    }
    
    /**
     * Check if territory leave notifications are enabled
     * @return true if enabled
     */
    public boolean isTerritoryLeaveEnabled() {
        return config.getBoolean("territory-notifications.show-leave", true);
    }
    
    /**
     * Get default notification style for territories
     * @return Style string
     */
    public String getDefaultTerritoryStyle() {
        // Returned as the raw configured string; no validation or parsing happens here.
        return config.getString("territory-notifications.default-style", "TITLE");
    }
    
    /**
     * Get title fade-in duration in ticks
     * @return Ticks for fade-in
     */
    public int getTitleFadeIn() {
        // With the defaults, fade-in 10 plus stay 40 plus fade-out 10 gives 60 ticks, which is 3
        // seconds on screen.
        return config.getInt("territory-notifications.title.fade-in-ticks", 10);
    }
    
    /**
     * Get title stay duration in ticks
     * @return Ticks for stay
     */
    public int getTitleStay() {
        return config.getInt("territory-notifications.title.stay-ticks", 40);
    }
    
    /**
     * Get title fade-out duration in ticks
     * @return Ticks for fade-out
     */
    public int getTitleFadeOut() {
        return config.getInt("territory-notifications.title.fade-out-ticks", 10);
    }
    
    /**
     * Get territory enter sound
     * @return Sound name
     */
    public String getTerritoryEnterSound() {
        // Sound names are returned unparsed; resolving them, and handling values like "NONE", is
        // left to the caller.
        return config.getString("territory-notifications.sounds.enter.sound", "BLOCK_NOTE_BLOCK_PLING");
    }
    
    /**
     * Get territory enter sound volume
     * @return Volume
     */
    public float getTerritoryEnterSoundVolume() {
        // The config stores a double; it is narrowed to float because that is the type Bukkit's
        // sound API takes.
        return (float) config.getDouble("territory-notifications.sounds.enter.volume", 1.0);
    }
    
    /**
     * Get territory enter sound pitch
     * @return Pitch
     */
    public float getTerritoryEnterSoundPitch() {
        return (float) config.getDouble("territory-notifications.sounds.enter.pitch", 1.2);
    }
    
    /**
     * Get sound for entering own territory
     * @return Sound name
     */
    public String getTerritoryEnterOwnSound() {
        return config.getString("territory-notifications.sounds.enter-own.sound", "BLOCK_NOTE_BLOCK_BELL");
    }
    
    /**
     * Get territory leave sound
     * @return Sound name
     */
    public String getTerritoryLeaveSound() {
        return config.getString("territory-notifications.sounds.leave.sound", "NONE");
    }
    
    /**
     * Get territory leave sound volume
     * @return Volume
     */
    public float getTerritoryLeaveSoundVolume() {
        return (float) config.getDouble("territory-notifications.sounds.leave.volume", 1.0);
    }
    
    /**
     * Get territory leave sound pitch
     * @return Pitch
     */
    public float getTerritoryLeaveSoundPitch() {
        return (float) config.getDouble("territory-notifications.sounds.leave.pitch", 0.8);
    }
    
    /**
     * Get sound for leaving own territory
     * @return Sound name
     */
    public String getTerritoryLeaveOwnSound() {
        return config.getString("territory-notifications.sounds.leave-own.sound", "NONE");
    }
    
    // ==========================================
    // WORLD FILTERING
    // ==========================================
    
    /**
     * Get allowed worlds list
     * @return List of allowed world names (empty = all worlds allowed)
     */
    public List<String> getAllowedWorlds() {
        // Bukkit returns an empty list when the key is absent. isWorldAllowed treats an empty list
        // as "no whitelist".
        return config.getStringList("claims.allowed-worlds");
    }
    
    /**
     * Get blacklisted worlds list
     * @return List of blacklisted world names
     */
    public List<String> getBlacklistedWorlds() {
        return config.getStringList("claims.blacklisted-worlds");
    }
    
    /**
     * Check if a world is allowed for claiming
     * @param worldName The world name to check
     * @return true if claiming is allowed in this world
     */
    public boolean isWorldAllowed(String worldName) {
        // A null world name is treated as allowed.
        if (worldName == null) return true;

        // If blacklist contains the world, deny
        List<String> blacklist = getBlacklistedWorlds();
        // The blacklist is checked before the whitelist, so a world listed in both is denied.
        // Matching is exact and case-sensitive.
        if (!blacklist.isEmpty() && blacklist.contains(worldName)) {
            return false;
        }

        // If whitelist is empty or contains the world, allow
        List<String> whitelist = getAllowedWorlds();
        // A non-empty whitelist admits only its listed worlds. A world outside it is denied even
        // if it is not blacklisted.
        if (!whitelist.isEmpty()) {
            return whitelist.contains(worldName);
        }

        return true;
    }

    // ==========================================
    // FLUID PROTECTION
    // ==========================================

    /**
     * Check if global fluid protection is enabled
     * @return true if fluid protection is active
     */
    public boolean isFluidProtectionEnabled() {
        // Protection is on by default, and each stranger or flow allowance below defaults to
        // false.
        return config.getBoolean("fluid-protection.enabled", true);
    }

    /**
     * Check if water placement by strangers is allowed in claims
     * @return true if strangers can place water in claims
     */
    public boolean allowWaterPlacementByStrangers() {
        return config.getBoolean("fluid-protection.water.allow-placement-by-strangers", false);
    }

    /**
     * Check if lava placement by strangers is allowed in claims
     * @return true if strangers can place lava in claims
     */
    public boolean allowLavaPlacementByStrangers() {
        return config.getBoolean("fluid-protection.lava.allow-placement-by-strangers", false);
    }

    /**
     * Check if powder snow bucket placement by strangers is allowed in claims
     * @return true if strangers can place powder snow buckets in claims
     */
    public boolean allowPowderSnowPlacementByStrangers() {
        return config.getBoolean("fluid-protection.powder-snow.allow-placement-by-strangers", false);
    }

    /**
     * Check if bucket filling by strangers is allowed in claims
     * @return true if strangers can fill buckets in claims
     */
    public boolean allowBucketFillByStrangers() {
        return config.getBoolean("fluid-protection.allow-bucket-fill-by-strangers", false);
    }

    /**
     * Check if water flow into claims from outside is allowed
     * @return true if water can flow into claims
     */
    public boolean allowWaterFlowIntoClaims() {
        return config.getBoolean("fluid-protection.water.allow-flow-into-claims", false);
    }

    /**
     * Check if lava flow into claims from outside is allowed
     * @return true if lava can flow into claims
     */
    public boolean allowLavaFlowIntoClaims() {
        return config.getBoolean("fluid-protection.lava.allow-flow-into-claims", false);
    }
}
