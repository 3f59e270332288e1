/*
 * Models one claimed rectangle in a world. It has a UUID, an owner, per-player trust levels, a
 * creation time and an optional name. One constructor makes a new claim with a random id and the
 * current time. The other rebuilds a stored claim from saved values. Location and overlap checks
 * first compare world names, then leave the X/Z test to BoundingBox. No height is involved.
 */
package com.valnorel.models;

import com.valnorel.utils.BoundingBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Claim {
    private final UUID id;
    private final BoundingBox boundingBox;
    /**
     * The world is kept by name, not by reference, and all world comparisons are plain string
     * equality.
     */
    private final String worldName;
    private final UUID ownerUUID;
    private final Map<UUID, TrustLevel> trustedPlayers;
    private final long createdTime;
    private String name; // Optional custom name (null if not set)

    public Claim(BoundingBox boundingBox, World world, UUID owner) {
        this.id = UUID.randomUUID();
        this.boundingBox = boundingBox;
        this.worldName = world.getName();
        this.ownerUUID = owner;
        this.trustedPlayers = new HashMap<>();
        this.createdTime = System.currentTimeMillis();
        this.name = null; // No custom name by default
    }

    /**
     * A null trust map becomes an empty one. A non-null map is used directly, so the caller's map
     * and this claim share entries.
     */
    public Claim(UUID id, BoundingBox boundingBox, String worldName, UUID owner, 
                 Map<UUID, TrustLevel> trusted, long createdTime, String name) {
        this.id = id;
        this.boundingBox = boundingBox;
        this.worldName = worldName;
        this.ownerUUID = owner;
        this.trustedPlayers = trusted != null ? trusted : new HashMap<>();
        this.createdTime = createdTime;
        this.name = name;
    }

    /**
     * Without a name, the centre uses integer division, which truncates toward zero. For example,
     * minX 10 and maxX 15 give 12, and minX -15 and maxX -10 give -25/2 = -12.
     */
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Default format: Claim at X, Z
        int centerX = (boundingBox.getMinX() + boundingBox.getMaxX()) / 2;
        int centerZ = (boundingBox.getMinZ() + boundingBox.getMaxZ()) / 2;
        return "Claim at " + centerX + ", " + centerZ;
    }

    public String getName() {
        return name;
    }

    /**
     * Names longer than 32 characters are cut to the first 32. An empty string is stored as is,
     * but hasCustomName reports false and getDisplayName falls back to the coordinates.
     */
    public void setName(String name) {
        // Limit length to 32 characters
        if (name != null) {
            if (name.length() > 32) {
                this.name = name.substring(0, 32);
            } else {
                this.name = name;
            }
        } else {
            this.name = null;
        }
    }

    public boolean hasCustomName() {
        return name != null && !name.isEmpty();
    }

    public void clearName() {
        this.name = null;
    }

    public void addTrust(UUID player, TrustLevel level) {
        trustedPlayers.put(player, level);
    }

    public void removeTrust(UUID player) {
        trustedPlayers.remove(player);
    }

    public TrustLevel getTrustLevel(UUID player) {
        return trustedPlayers.get(player);
    }

    /**
     * The owner passes every check, whatever level is asked for. Other players pass only if their
     * stored level includes the required one. Untrusted players get null and fail.
     */
    public boolean hasTrust(UUID player, TrustLevel requiredLevel) {
        if (ownerUUID.equals(player)) {
            return true; // Owner has all permissions
        }

        TrustLevel playerLevel = trustedPlayers.get(player);
        return playerLevel != null && playerLevel.includes(requiredLevel);
    }

    public boolean contains(Location location) {
        // Matching is by world name, then by block X and Z, so any height inside the rectangle
        // counts.
        if (!location.getWorld().getName().equals(worldName)) {
            return false;
        }
        return boundingBox.contains(location.getBlockX(), location.getBlockZ());
    }

    /**
     * Claims in different worlds never overlap, even when their rectangles would.
     */
    public boolean overlaps(Claim other) {
        if (!worldName.equals(other.worldName)) {
            return false;
        }
        return boundingBox.overlaps(other.boundingBox);
    }

    public UUID getId() {
        return id;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public String getWorldName() {
        return worldName;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Returns a copy, so changes to it do not affect the claim. Use addTrust and removeTrust
     * instead.
     */
    public Map<UUID, TrustLevel> getTrustedPlayers() {
        return new HashMap<>(trustedPlayers);
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getArea() {
        return boundingBox.getArea();
    }
}
