/*
 * Keeps every land claim in memory, keyed by claim id, and persists them to a YAML file in the
 * plugin data folder. Creation rejects a claim that overlaps any stored claim, while injectClaim
 * inserts without that check. All lookups scan the whole map linearly. loadClaims adds parsed
 * claims to the map without clearing it, and saveClaims rewrites the file from the full map, so
 * changes reach disk only when saveClaims is called.
 */
package com.valnorel.managers;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all land claims, including persistence and querying
 */
public class ClaimManager {
    private final ValnoRel plugin;
    /**
     * HashMap iteration order is unspecified, so the first-match queries below return an arbitrary
     * claim when several match.
     */
    private final Map<UUID, Claim> claims;
    private final File claimsFile;

    public ClaimManager(ValnoRel plugin) {
        this.plugin = plugin;
        this.claims = new HashMap<>();
        // The file is only referenced here; loadClaims tolerates its absence and saveClaims
        // creates it.
        this.claimsFile = new File(plugin.getDataFolder(), "claims.yml");
    }

    /**
     * Create a new claim
     */
    public Claim createClaim(BoundingBox boundingBox, World world, UUID owner) {
        // The claim, and with it its id, is built before the overlap test, so a rejected claim is
        // simply discarded.
        Claim newClaim = new Claim(boundingBox, world, owner);

        // Callers must handle the null result, which means the claim overlapped and nothing was
        // stored.
        if (hasOverlap(newClaim)) {
            return null; // Overlap detected
        }

        claims.put(newClaim.getId(), newClaim);
        return newClaim;
    }

    /**
     * Delete a claim
     */
    public boolean deleteClaim(UUID claimId) {
        // Returns false when the id was unknown, so repeated deletes are harmless.
        return claims.remove(claimId) != null;
    }

    /**
     * Get claim at a location
     */
    public Claim getClaimAt(Location location) {
        // If no claim contains the location, the result is null.
        return claims.values().stream()
                .filter(claim -> claim.contains(location))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all claims owned by a player
     */
    public List<Claim> getClaimsByOwner(UUID ownerUUID) {
        // Comparison uses UUID.equals, so a null owner yields an empty list rather than an
        // exception.
        return claims.values().stream()
                .filter(claim -> claim.getOwnerUUID().equals(ownerUUID))
                .collect(Collectors.toList());
    }

    /**
     * Get claim by ID
     */
    public Claim getClaim(UUID claimId) {
        return claims.get(claimId);
    }

    /**
     * Get all claims in a world
     */
    public List<Claim> getClaimsInWorld(World world) {
        // Worlds are matched by name, not by World instance, consistent with how claims store
        // their world.
        return claims.values().stream()
                .filter(claim -> claim.getWorldName().equals(world.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Get total claimed blocks for a player
     */
    public int getTotalClaimedBlocks(UUID ownerUUID) {
        // Example: claims with areas 100 and 250 give 350; an owner with no claims gives 0.
        return getClaimsByOwner(ownerUUID).stream()
                .mapToInt(Claim::getArea)
                .sum();
    }

    /**
     * Get a claim by name for a specific owner
     */
    public Claim getClaimByName(UUID ownerUUID, String name) {
        // Unnamed claims are skipped, and matching ignores case, so "Home" and "home" collide.
        return getClaimsByOwner(ownerUUID).stream()
                .filter(c -> c.hasCustomName() && c.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Check if a claim overlaps with any existing claims
     */
    public boolean hasOverlap(Claim newClaim) {
        // Every stored claim is checked through Claim.overlaps; the candidate itself is not yet in
        // the map.
        return claims.values().stream()
                .anyMatch(existing -> existing.overlaps(newClaim));
    }

    /**
     * Check if a bounding box overlaps with any existing claims
     */
    public boolean hasOverlap(BoundingBox boundingBox, World world) {
        // Narrows to the same world by name first, then tests raw boxes, so it works before a
        // Claim object exists.
        return claims.values().stream()
                .filter(claim -> claim.getWorldName().equals(world.getName()))
                .anyMatch(claim -> claim.getBoundingBox().overlaps(boundingBox));
    }

    /**
     * Load all claims from disk
     */
    public void loadClaims() {
        // A missing file leaves the in-memory map untouched.
        if (!claimsFile.exists()) {
            plugin.getLogger().info("No claims file found, starting fresh.");
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(claimsFile);
        ConfigurationSection claimsSection = config.getConfigurationSection("claims");

        // A file without a top-level claims section loads nothing and logs no count.
        if (claimsSection == null)
            return;

        int loaded = 0;
        // Each direct child key is a claim id, as written by saveClaims.
        for (String key : claimsSection.getKeys(false)) {
            try {
                Claim claim = deserializeClaim(claimsSection.getConfigurationSection(key));
                // deserializeClaim logs and returns null on bad data, so only successful claims
                // are counted.
                if (claim != null) {
                    // A claim whose id is already in memory is replaced by the loaded copy.
                    claims.put(claim.getId(), claim);
                    loaded++;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load claim " + key + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Loaded " + loaded + " claims from disk.");
    }

    /**
     * Save all claims to disk
     */
    public void saveClaims() {
        // Starting from an empty configuration means deleted claims vanish from the file on the
        // next save.
        FileConfiguration config = new YamlConfiguration();

        for (Claim claim : claims.values()) {
            // The section name is the claim id, which deserializeClaim parses back as the id.
            ConfigurationSection section = config.createSection("claims." + claim.getId().toString());
            serializeClaim(claim, section);
        }

        try {
            config.save(claimsFile);
            plugin.getLogger().info("Saved " + claims.size() + " claims to disk.");
        } catch (IOException e) {
            // On failure the file may be stale, but the in-memory claims are unaffected.
            plugin.getLogger().severe("Failed to save claims: " + e.getMessage());
        }
    }

    /**
     * Serialize a claim to a configuration section
     */
    private void serializeClaim(Claim claim, ConfigurationSection section) {
        BoundingBox box = claim.getBoundingBox();

        // Only X and Z bounds are stored; claims carry no vertical extent here.
        section.set("minX", box.getMinX());
        section.set("minZ", box.getMinZ());
        section.set("maxX", box.getMaxX());
        section.set("maxZ", box.getMaxZ());
        section.set("world", claim.getWorldName());
        section.set("owner", claim.getOwnerUUID().toString());
        section.set("createdTime", claim.getCreatedTime());
        // Omitting the key for unnamed claims makes the load side read null for the name.
        if (claim.hasCustomName()) {
            section.set("name", claim.getName());
        }

        // Serialize trusted players
        ConfigurationSection trustSection = section.createSection("trusted");
        for (Map.Entry<UUID, TrustLevel> entry : claim.getTrustedPlayers().entrySet()) {
            // Levels are written by enum name and read back through TrustLevel.fromString.
            trustSection.set(entry.getKey().toString(), entry.getValue().name());
        }
    }

    /**
     * Deserialize a claim from a configuration section
     */
    private Claim deserializeClaim(ConfigurationSection section) {
        if (section == null)
            return null;

        try {
            // A non-UUID section name throws and is caught below, dropping this claim.
            UUID id = UUID.fromString(section.getName());
            int minX = section.getInt("minX");
            int minZ = section.getInt("minZ");
            int maxX = section.getInt("maxX");
            int maxZ = section.getInt("maxZ");
            String world = section.getString("world");
            // A missing owner key passes null to UUID.fromString, which throws, so the claim is
            // skipped.
            UUID owner = UUID.fromString(section.getString("owner"));
            // Older entries without a timestamp get the current load time.
            long createdTime = section.getLong("createdTime", System.currentTimeMillis());
            String name = section.getString("name", null);

            BoundingBox box = new BoundingBox(minX, minZ, maxX, maxZ);
            Map<UUID, TrustLevel> trusted = new HashMap<>();

            ConfigurationSection trustSection = section.getConfigurationSection("trusted");
            if (trustSection != null) {
                for (String key : trustSection.getKeys(false)) {
                    // One malformed trusted key aborts the whole claim, not just that entry.
                    UUID playerUUID = UUID.fromString(key);
                    TrustLevel level = TrustLevel.fromString(trustSection.getString(key));
                    // Entries for which fromString yields null are silently dropped.
                    if (level != null) {
                        trusted.put(playerUUID, level);
                    }
                }
            }

            return new Claim(id, box, world, owner, trusted, createdTime, name);
        } catch (Exception e) {
            plugin.getLogger().warning("Error deserializing claim: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get a copy of all claims
     */
    public Collection<Claim> getAllClaims() {
        // Returns a new list, so later map changes don't affect it, though the Claim objects are
        // shared.
        return new ArrayList<>(claims.values());
    }

    /**
     * Get total number of claims
     */
    public int getTotalClaims() {
        return claims.size();
    }

    /**
     * Insert a claim directly, without an overlap check
     */
    public void injectClaim(Claim claim) {
        // An existing claim with the same id is overwritten.
        claims.put(claim.getId(), claim);
    }
}
