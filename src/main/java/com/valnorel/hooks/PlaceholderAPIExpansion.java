package com.valnorel.hooks;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion for ValnoRel.
 * 
 * Available Placeholders:
 * 
 * PLAYER-BASED:
 * - %valnorel_blocks_claimed% - Total blocks claimed
 * - %valnorel_blocks_available% - Blocks available to claim
 * - %valnorel_blocks_total% - Total blocks earned
 * - %valnorel_claims_count% - Number of claims
 * - %valnorel_total_claims% - Same as claims_count
 * - %valnorel_play_time_hours% - Total play time in hours
 * - %valnorel_last_login% - Last login date
 * 
 * LOCATION-BASED (current position):
 * - %valnorel_in_claim% - Whether player is in a claim (Yes/No)
 * - %valnorel_in_own_claim% - Whether player is in own claim (Yes/No)
 * - %valnorel_in_wilderness% - Whether player is in wilderness (Yes/No)
 * - %valnorel_claim_owner% - Owner name of current claim
 * - %valnorel_claim_owner_uuid% - Owner UUID of current claim
 * - %valnorel_claim_size% - Size of current claim in blocks
 * - %valnorel_claim_id% - ID of current claim
 * - %valnorel_claim_world% - World of current claim
 * - %valnorel_claim_created% - Date claim was created
 * - %valnorel_claim_trusted_count% - Number of trusted players
 * - %valnorel_claim_width% - Width of current claim
 * - %valnorel_claim_length% - Length of current claim
 * - %valnorel_claim_min_x% - Minimum X boundary of claim
 * - %valnorel_claim_min_z% - Minimum Z boundary of claim
 * - %valnorel_claim_max_x% - Maximum X boundary of claim
 * - %valnorel_claim_max_z% - Maximum Z boundary of claim
 * - %valnorel_claim_center_x% - Center X of claim
 * - %valnorel_claim_center_z% - Center Z of claim
 * 
 * TRUST-BASED:
 * - %valnorel_trust_level% - Trust level in current claim (NONE/ACCESS/CONTAINER/BUILD/MANAGER/OWNER)
 * - %valnorel_trust_level_display% - Formatted trust level with color
 * - %valnorel_can_build% - Whether player can build here (Yes/No)
 * - %valnorel_can_access_containers% - Whether player can access containers (Yes/No)
 * - %valnorel_can_access% - Whether player can interact (Yes/No)
 * - %valnorel_can_manage% - Whether player can manage (Yes/No)
 * - %valnorel_is_trusted% - Whether player is trusted in current claim (Yes/No)
 * 
 * SERVER-WIDE:
 * - %valnorel_server_total_claims% - Total claims on server
 * - %valnorel_mode% - Current claim mode
 * - %valnorel_accrual_rate% - Blocks per minute for accrual
 * - %valnorel_max_claim_blocks% - Maximum claim blocks allowed
 * - %valnorel_starting_blocks% - Initial claim blocks for new players
 * - %valnorel_min_claim_size% - Minimum claim dimension
 * - %valnorel_max_claim_size% - Maximum claim dimension
 * - %valnorel_chunk_claim_cost% - Cost per chunk
 */
public class PlaceholderAPIExpansion extends PlaceholderExpansion {
    
    private final ValnoRel plugin;
    private final NumberFormat numberFormat;
    private final SimpleDateFormat dateFormat;
    
    public PlaceholderAPIExpansion(ValnoRel plugin) {
        this.plugin = plugin;
        // A fixed US locale always groups thousands with commas, whatever the server's locale. For
        // example, 12345 becomes "12,345".
        this.numberFormat = NumberFormat.getInstance(Locale.US);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }
    
    @Override
    @NotNull
    public String getIdentifier() {
        // This is the prefix PlaceholderAPI matches, as in %valnorel_blocks_claimed%.
        return "valnorel";
    }
    
    @Override
    @NotNull
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }
    
    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }
    
    @Override
    public boolean canRegister() {
        return true;
    }
    
    /**
     * Returning null tells PlaceholderAPI that the name is not one of ours. Returning "" means
     * recognised but with no value.
     */
    @Override
    @Nullable
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null) {
            return "";
        }
        
        UUID playerUUID = offlinePlayer.getUniqueId();
        // playerData may be null. Each branch that reads it falls back either to the configured
        // starting blocks or to a fixed default.
        PlayerData playerData = plugin.getPlayerDataManager().getPlayerDataIfExists(playerUUID);
        
        // ==================== PLAYER-BASED PLACEHOLDERS ====================
        
        switch (params.toLowerCase()) {
            // Blocks claimed (total area of all claims)
            case "blocks_claimed" -> {
                // This first switch runs before any online check. That is why these cases answer
                // for offline players too.
                return formatNumber(plugin.getClaimManager().getTotalClaimedBlocks(playerUUID));
            }
            
            // Blocks available (can be claimed)
            case "blocks_available", "blocks_remaining", "blocks_can_be_claimed" -> {
                int available = getBlocksAvailable(playerUUID, playerData);
                return formatNumber(available);
            }
            
            // Total blocks earned/owned
            case "blocks_total", "blocks_earned" -> {
                if (playerData != null) {
                    return formatNumber(playerData.getClaimBlocks());
                }
                return formatNumber(plugin.getConfigManager().getStartingClaimBlocks());
            }
            
            // Number of claims owned
            case "claims_count", "total_claims" -> {
                return String.valueOf(plugin.getClaimManager().getClaimsByOwner(playerUUID).size());
            }
            
            // Play time in hours
            case "play_time_hours" -> {
                if (playerData != null) {
                    // Play time is stored in minutes, so 150 minutes gives "2.5".
                    double hours = playerData.getTotalPlaytime() / 60.0;
                    return String.format("%.1f", hours);
                }
                return "0.0";
            }
            
            // Play time in minutes
            case "play_time_minutes" -> {
                if (playerData != null) {
                    return String.valueOf(playerData.getTotalPlaytime());
                }
                return "0";
            }
            
            // Last login
            case "last_login" -> {
                if (playerData != null) {
                    return dateFormat.format(new Date(playerData.getLastLogin()));
                }
                return "Never";
            }
            
            // Claim mode
            case "claim_mode", "mode" -> {
                return plugin.getConfigManager().getClaimMode().name();
            }
            
            // Accrual rate
            case "blocks_per_minute", "accrual_rate" -> {
                return String.valueOf(plugin.getConfigManager().getClaimBlocksPerMinute());
            }
            
            // ==================== SERVER-WIDE PLACEHOLDERS ====================
            
            // These placeholders work even when the player is offline
            case "max_claim_blocks" -> {
                return formatNumber(plugin.getConfigManager().getMaxClaimBlocks());
            }
            
            case "starting_blocks" -> {
                return formatNumber(plugin.getConfigManager().getStartingClaimBlocks());
            }
            
            case "min_claim_size" -> {
                return String.valueOf(plugin.getConfigManager().getMinClaimSize());
            }
            
            case "max_claim_size" -> {
                return String.valueOf(plugin.getConfigManager().getMaxClaimSize());
            }
            
            case "chunk_claim_cost" -> {
                return String.valueOf(plugin.getConfigManager().getChunkClaimCost());
            }
            
            case "server_total_claims" -> {
                return String.valueOf(plugin.getClaimManager().getTotalClaims());
            }
        }
        
        // ==================== LOCATION-BASED PLACEHOLDERS ====================
        
        // For location-based placeholders, we need an online player
        if (!offlinePlayer.isOnline()) {
            return handleOfflinePlaceholder(params);
        }
        
        Player player = offlinePlayer.getPlayer();
        if (player == null) {
            return handleOfflinePlaceholder(params);
        }
        
        // currentClaim is null in the wilderness. Each case below gives its own fallback for that.
        Claim currentClaim = plugin.getClaimManager().getClaimAt(player.getLocation());
        
        switch (params.toLowerCase()) {
            // In claim checks
            case "in_claim", "is_in_claim" -> {
                return booleanToYesNo(currentClaim != null);
            }
            
            case "in_own_claim", "is_in_own_claim", "is_claim_owner" -> {
                if (currentClaim != null) {
                    return booleanToYesNo(currentClaim.getOwnerUUID().equals(playerUUID));
                }
                return "No";
            }
            
            case "in_wilderness" -> {
                return booleanToYesNo(currentClaim == null);
            }
            
            // Trust level checks
            case "is_trusted", "trusted" -> {
                if (currentClaim != null) {
                    TrustLevel level = currentClaim.getTrustLevel(playerUUID);
                    // The owner counts as trusted even without an entry in the trust map.
                    return booleanToYesNo(level != null || currentClaim.getOwnerUUID().equals(playerUUID));
                }
                return "No";
            }
            
            case "can_build" -> {
                if (currentClaim != null) {
                    return booleanToYesNo(currentClaim.hasTrust(playerUUID, TrustLevel.BUILD));
                }
                // Outside any claim, every can_* placeholder reads "Yes".
                return "Yes"; // Wilderness - everyone can build
            }
            
            case "can_access_containers", "can_container" -> {
                if (currentClaim != null) {
                    return booleanToYesNo(currentClaim.hasTrust(playerUUID, TrustLevel.CONTAINER));
                }
                return "Yes"; // Wilderness
            }
            
            case "can_access", "can_interact" -> {
                if (currentClaim != null) {
                    return booleanToYesNo(currentClaim.hasTrust(playerUUID, TrustLevel.ACCESS));
                }
                return "Yes"; // Wilderness
            }
            
            case "can_manage" -> {
                if (currentClaim != null) {
                    return booleanToYesNo(currentClaim.hasTrust(playerUUID, TrustLevel.MANAGER));
                }
                return "Yes"; // Wilderness
            }
            
            case "trust_level" -> {
                if (currentClaim != null) {
                    // The owner is checked before the trust map, so an owner always reads OWNER,
                    // whatever entry the map holds.
                    if (currentClaim.getOwnerUUID().equals(playerUUID)) {
                        return "OWNER";
                    }
                    TrustLevel level = currentClaim.getTrustLevel(playerUUID);
                    return level != null ? level.name() : "NONE";
                }
                return "NONE";
            }
            
            case "trust_level_display" -> {
                if (currentClaim != null) {
                    if (currentClaim.getOwnerUUID().equals(playerUUID)) {
                        return "§6Owner";
                    }
                    TrustLevel level = currentClaim.getTrustLevel(playerUUID);
                    if (level != null) {
                        return getTrustLevelDisplay(level);
                    }
                }
                return "§7None";
            }
            
            // Claim info placeholders
            case "current_claim_owner", "claim_owner" -> {
                if (currentClaim != null) {
                    return getPlayerName(currentClaim.getOwnerUUID());
                }
                return "None";
            }
            
            case "current_claim_owner_uuid", "claim_owner_uuid" -> {
                if (currentClaim != null) {
                    return currentClaim.getOwnerUUID().toString();
                }
                return "";
            }
            
            case "current_claim_size", "claim_size", "claim_area" -> {
                if (currentClaim != null) {
                    return formatNumber(currentClaim.getArea());
                }
                return "0";
            }
            
            case "current_claim_id", "claim_id" -> {
                if (currentClaim != null) {
                    return currentClaim.getId().toString();
                }
                return "";
            }
            
            case "current_claim_world", "claim_world" -> {
                if (currentClaim != null) {
                    return currentClaim.getWorldName();
                }
                // Outside a claim, this reports the world the player is standing in instead of an
                // empty value.
                return player.getWorld().getName();
            }
            
            case "claim_created_time", "claim_created" -> {
                if (currentClaim != null) {
                    return dateFormat.format(new Date(currentClaim.getCreatedTime()));
                }
                return "";
            }
            
            case "claim_trusted_count", "trusted_count" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getTrustedPlayers().size());
                }
                return "0";
            }
            
            // Claim bounding box placeholders
            case "claim_width" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getWidth());
                }
                return "0";
            }
            
            case "claim_length" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getLength());
                }
                return "0";
            }
            
            case "claim_min_x" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getMinX());
                }
                return "";
            }
            
            case "claim_min_z" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getMinZ());
                }
                return "";
            }
            
            case "claim_max_x" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getMaxX());
                }
                return "";
            }
            
            case "claim_max_z" -> {
                if (currentClaim != null) {
                    return String.valueOf(currentClaim.getBoundingBox().getMaxZ());
                }
                return "";
            }
            
            case "claim_center_x" -> {
                if (currentClaim != null) {
                    BoundingBox box = currentClaim.getBoundingBox();
                    // Integer division truncates toward zero. For example, 10 and 15 give 12, and
                    // -5 and 0 give -2, not -3.
                    int centerX = (box.getMinX() + box.getMaxX()) / 2;
                    return String.valueOf(centerX);
                }
                return "";
            }
            
            case "claim_center_z" -> {
                if (currentClaim != null) {
                    BoundingBox box = currentClaim.getBoundingBox();
                    int centerZ = (box.getMinZ() + box.getMaxZ()) / 2;
                    return String.valueOf(centerZ);
                }
                return "";
            }
        }
        
        // Placeholder not recognized
        return null;
    }
    
    /**
     * Handle placeholders for offline players.
     */
    private String handleOfflinePlaceholder(String params) {
        // Only the names listed here get "N/A" or "0". Every other name reaching this method,
        // including aliases such as can_manage or is_in_own_claim, gets "".
        return switch (params.toLowerCase()) {
            // Location-based placeholders return N/A for offline players
            case "current_claim_owner", "claim_owner",
                 "in_claim", "is_in_claim",
                 "in_own_claim", "is_trusted",
                 "can_build", "can_access",
                 "can_access_containers",
                 "trust_level", "trust_level_display" -> "N/A";
            
            case "current_claim_size", "claim_width",
                 "claim_length", "claim_trusted_count" -> "0";
            
            default -> "";
        };
    }
    
    /**
     * Get the number of blocks available for a player to claim.
     */
    private int getBlocksAvailable(UUID playerUUID, PlayerData playerData) {
        // Missing player data counts as the configured starting blocks, the same fallback used for
        // blocks_total.
        int totalBlocks;
        
        if (playerData != null) {
            totalBlocks = playerData.getClaimBlocks();
        } else {
            totalBlocks = plugin.getConfigManager().getStartingClaimBlocks();
        }
        
        // Claiming already takes the cost off the stored blocks, so they are what is left.
        return totalBlocks;
    }
    
    /**
     * Get the display name for a player UUID.
     */
    private String getPlayerName(UUID playerUUID) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        // getName() can be null for a player this server has no name for, so "Unknown" is used
        // instead.
        String name = player.getName();
        return name != null ? name : "Unknown";
    }
    
    /**
     * Format a number with thousands separators.
     */
    private String formatNumber(int number) {
        return numberFormat.format(number);
    }
    
    /**
     * Convert boolean to Yes/No string.
     */
    private String booleanToYesNo(boolean value) {
        return value ? "Yes" : "No";
    }
    
    /**
     * Get formatted display for trust level with colors.
     */
    private String getTrustLevelDisplay(TrustLevel level) {
        return switch (level) {
            case ACCESS -> "§eAccess";
            case CONTAINER -> "§aContainer";
            case BUILD -> "§bBuild";
            case MANAGER -> "§dManager";
            // This branch is reached only if TrustLevel gains a constant beyond the four named
            // here.
            default -> "§7None";
        };
    }
}
