/*
 * Answers claim permission checks for players at a location and guards changes to a claim's trust
 * list. Each check looks up the claim at the location through the claim manager, then lets the
 * bypass permission, unclaimed land or ownership succeed before asking the claim itself. Trust
 * changes are allowed only for the owner or a MANAGER-trusted player.
 */
package com.valnorel.managers;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TrustManager {
    private final ValnoRel plugin;
    
    public TrustManager(ValnoRel plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The order matters: bypass wins even inside claims, and unclaimed land allows every action.
     */
    public boolean hasTrust(Player player, Location location, TrustLevel requiredLevel) {
        if (player.hasPermission("valnorel.bypass")) {
            return true;
        }
        
        Claim claim = plugin.getClaimManager().getClaimAt(location);
        if (claim == null) {
            return true;
        }
        
        if (claim.getOwnerUUID().equals(player.getUniqueId())) {
            return true;
        }
        
        // Whether a higher trust level satisfies a lower requirement is decided by the claim's own
        // hasTrust.
        return claim.hasTrust(player.getUniqueId(), requiredLevel);
    }
    
    public boolean canBuild(Player player, Location location) {
        return hasTrust(player, location, TrustLevel.BUILD);
    }
    
    public boolean canAccessContainers(Player player, Location location) {
        return hasTrust(player, location, TrustLevel.CONTAINER);
    }
    
    public boolean canAccess(Player player, Location location) {
        return hasTrust(player, location, TrustLevel.ACCESS);
    }
    
    public boolean canManage(Player player, Location location) {
        return hasTrust(player, location, TrustLevel.MANAGER);
    }
    
    /**
     * The check uses MANAGER trust on this claim, not on any location. Nothing stops a manager
     * from granting MANAGER to others.
     */
    public boolean addTrust(Player manager, Claim claim, UUID trustee, TrustLevel level) {
        if (!claim.getOwnerUUID().equals(manager.getUniqueId()) && 
            !claim.hasTrust(manager.getUniqueId(), TrustLevel.MANAGER)) {
            return false;
        }
        
        claim.addTrust(trustee, level);
        return true;
    }
    
    public boolean removeTrust(Player manager, Claim claim, UUID trustee) {
        if (!claim.getOwnerUUID().equals(manager.getUniqueId()) && 
            !claim.hasTrust(manager.getUniqueId(), TrustLevel.MANAGER)) {
            return false;
        }
        
        // A removal goes ahead even if the trustee was never trusted, and it still returns true.
        claim.removeTrust(trustee);
        return true;
    }
    
    /**
     * Unlike hasTrust, this ignores the bypass permission and returns false on unclaimed land.
     */
    public boolean isOwner(Player player, Location location) {
        Claim claim = plugin.getClaimManager().getClaimAt(location);
        return claim != null && claim.getOwnerUUID().equals(player.getUniqueId());
    }
    
    /**
     * Returns null for unclaimed land. Owners report MANAGER even though they hold no trust entry.
     */
    public TrustLevel getTrustLevel(Player player, Location location) {
        Claim claim = plugin.getClaimManager().getClaimAt(location);
        if (claim == null) return null;
        
        if (claim.getOwnerUUID().equals(player.getUniqueId())) {
            return TrustLevel.MANAGER;
        }
        
        return claim.getTrustLevel(player.getUniqueId());
    }
}
