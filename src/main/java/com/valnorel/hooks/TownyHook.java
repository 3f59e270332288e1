/*
 * Connects the claim system to the Towny plugin entirely through reflection, so no Towny class is
 * needed at compile time. initialize must run first. It resolves the TownyAPI singleton and three
 * of its methods into fields, then sets enabled. The public Towny queries check enabled and return
 * a neutral answer when the hook is off: false, null, or true for wilderness. Each lookup walks
 * Location to town block to town to names, mayor or residents, and reflection failures become
 * null. getClaimDenialReason and tryAutoLinkTownClaim combine these lookups with config flags that
 * are re-read from the plugin config on every call.
 */
package com.valnorel.hooks;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The reflected fields stay null until initialize succeeds, so the enabled flag is what keeps them
 * from being invoked.
 */
public class TownyHook {

    private final ValnoRel plugin;
    private final Logger logger;
    /**
     * Set true only after every reflection lookup succeeds; every failure path in initialize sets
     * it back to false.
     */
    private boolean enabled = false;

    /**
     * Singleton returned by TownyAPI.getInstance; it is the receiver for the three cached Method
     * fields below.
     */
    private Object townyAPI;
    private Method getTownBlockMethod;
    private Method isWildernessMethod;
    private Method getResidentMethod;

    // ── Config keys ──────────────────────────────────────────────────
    public static final String CFG_ENABLED             = "towny.enabled";
    public static final String CFG_BLOCK_IN_TOWNS      = "towny.block-claiming-in-towns";
    public static final String CFG_BLOCK_IN_WILD       = "towny.block-claiming-in-wilderness";
    public static final String CFG_SKIP_PROTECTION     = "towny.skip-protection-in-towns";
    public static final String CFG_SHOW_TOWN_INFO      = "towny.show-town-info-on-inspect";
    public static final String CFG_COEXIST_MODE        = "towny.coexist-mode";
    public static final String CFG_MAYOR_BYPASS        = "towny.mayor-bypass";
    public static final String CFG_AUTO_LINK           = "towny.auto-link-town-claims";

    /**
     * Touches nothing in Towny; all hooking is deferred to initialize.
     */
    public TownyHook(ValnoRel plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Returns true only when config allows integration, Towny is loaded and enabled, and all
     * reflective lookups resolve. The two specific catches must stay ahead of the generic
     * Exception catch, or the compiler rejects them as unreachable.
     */
    public boolean initialize() {
        // Default is true, so a missing key leaves integration on.
        if (!plugin.getConfig().getBoolean(CFG_ENABLED, true)) {
            logger.info("[TownyHook] Towny integration disabled in config.");
            this.enabled = false;
            return false;
        }
        Plugin townyPlugin = Bukkit.getPluginManager().getPlugin("Towny");
        // A Towny plugin that is loaded but not enabled is treated the same as an absent one.
        if (townyPlugin == null || !townyPlugin.isEnabled()) {
            logger.info("[TownyHook] Towny not found — integration disabled.");
            this.enabled = false;
            return false;
        }
        try {
            Class<?> apiClass = Class.forName("com.palmergames.bukkit.towny.TownyAPI");
            Method getInstance = apiClass.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            townyAPI = getInstance.invoke(null);
            getTownBlockMethod     = apiClass.getMethod("getTownBlock", Location.class);
            isWildernessMethod     = apiClass.getMethod("isWilderness", Location.class);
            getResidentMethod      = apiClass.getMethod("getResident", UUID.class);
            this.enabled = true;
            logger.info("[TownyHook] Towny hooked successfully (v"
                    + townyPlugin.getDescription().getVersion() + ")");
            logConfig();
            return true;
        } catch (ClassNotFoundException e) {
            logger.warning("[TownyHook] TownyAPI class not found: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.warning("[TownyHook] TownyAPI method not found: " + e.getMessage());
        } catch (Exception e) {
            logger.warning("[TownyHook] Failed to hook Towny: " + e.getMessage());
        }
        // Reached only through a catch block. Some Method fields may already be set at this point,
        // so resetting enabled keeps them from being used.
        this.enabled = false;
        return false;
    }

    /**
     * Called only after a successful hook; prints the effective flag values, defaults included.
     */
    private void logConfig() {
        logger.info("[TownyHook] block-claiming-in-towns   : " + blockClaimingInTowns());
        logger.info("[TownyHook] block-claiming-in-wild    : " + blockClaimingInWilderness());
        logger.info("[TownyHook] skip-protection-in-towns  : " + skipProtectionInTowns());
        logger.info("[TownyHook] coexist-mode              : " + isCoexistMode());
        logger.info("[TownyHook] mayor-bypass              : " + isMayorBypass());
        logger.info("[TownyHook] auto-link-town-claims     : " + isAutoLinkEnabled());
    }

    // ── Enabled ──────────────────────────────────────────────────────
    public boolean isEnabled() { return enabled; }

    // ── Config flags ─────────────────────────────────────────────────
    public boolean blockClaimingInTowns() {
        return plugin.getConfig().getBoolean(CFG_BLOCK_IN_TOWNS, true);
    }

    public boolean blockClaimingInWilderness() {
        return plugin.getConfig().getBoolean(CFG_BLOCK_IN_WILD, false);
    }

    public boolean skipProtectionInTowns() {
        return plugin.getConfig().getBoolean(CFG_SKIP_PROTECTION, true);
    }

    public boolean showTownInfoOnInspect() {
        return plugin.getConfig().getBoolean(CFG_SHOW_TOWN_INFO, true);
    }

    public boolean isCoexistMode() {
        return plugin.getConfig().getBoolean(CFG_COEXIST_MODE, false);
    }

    public boolean isMayorBypass() {
        return plugin.getConfig().getBoolean(CFG_MAYOR_BYPASS, false);
    }

    public boolean isAutoLinkEnabled() {
        return plugin.getConfig().getBoolean(CFG_AUTO_LINK, false);
    }

    // ── Core Towny queries ────────────────────────────────────────────
    private Object getTownBlock(Location location) {
        // Returns null when disabled, for a null location, or on any invocation failure; every
        // caller treats null as "not a town block".
        if (!enabled || location == null) return null;
        try {
            return getTownBlockMethod.invoke(townyAPI, location);
        } catch (Exception e) {
            plugin.debug("[TownyHook] getTownBlock failed: " + e.getMessage());
            return null;
        }
    }

    private Object getTownFromBlock(Object townBlock) {
        if (townBlock == null) return null;
        try {
            // Unlike the API methods, this is looked up on the runtime class on each call rather
            // than cached.
            Method getTown = townBlock.getClass().getMethod("getTown");
            return getTown.invoke(townBlock);
        } catch (Exception e) { return null; }
    }

    private Object getResident(UUID uuid) {
        if (!enabled || uuid == null) return null;
        try {
            return getResidentMethod.invoke(townyAPI, uuid);
        } catch (Exception e) { return null; }
    }

    private String getTownName(Object town) {
        if (town == null) return null;
        try {
            Method getName = town.getClass().getMethod("getName");
            return (String) getName.invoke(town);
        } catch (Exception e) { return null; }
    }

    private String getMayorName(Object town) {
        if (town == null) return null;
        try {
            Method getMayor = town.getClass().getMethod("getMayor");
            Object mayor = getMayor.invoke(town);
            if (mayor == null) return null;
            Method getName = mayor.getClass().getMethod("getName");
            return (String) getName.invoke(mayor);
        } catch (Exception e) { return null; }
    }

    /**
     * Null when the town has no mayor or any reflective step fails; isPlayerMayor treats null as
     * "not mayor".
     */
    private UUID getMayorUUID(Object town) {
        if (town == null) return null;
        try {
            Method getMayor = town.getClass().getMethod("getMayor");
            Object mayor = getMayor.invoke(town);
            if (mayor == null) return null;
            Method getUUID = mayor.getClass().getMethod("getUUID");
            return (UUID) getUUID.invoke(mayor);
        } catch (Exception e) { return null; }
    }

    /**
     * First tries town.hasResident(Resident), loading the Resident class by name. If that lookup
     * or call throws, it falls back to comparing the given resident's name against each entry from
     * getResidents. A failure in the fallback yields false.
     */
    private boolean townHasResident(Object town, Object resident) {
        if (town == null || resident == null) return false;
        try {
            // town.hasResident(Resident)
            Method hasResident = town.getClass().getMethod("hasResident",
                    Class.forName("com.palmergames.bukkit.towny.object.Resident"));
            return (Boolean) hasResident.invoke(town, resident);
        } catch (Exception e) {
            // Fallback: iterate town residents
            try {
                Method getResidents = town.getClass().getMethod("getResidents");
                Collection<?> residents = (Collection<?>) getResidents.invoke(town);
                Method resName = resident.getClass().getMethod("getName");
                String rName = (String) resName.invoke(resident);
                for (Object r : residents) {
                    Method rn = r.getClass().getMethod("getName");
                    // The given resident's name is the receiver, so an entry whose getName returns
                    // null just fails to match. A null rName throws, and the outer catch turns
                    // that into false.
                    if (rName.equals(rn.invoke(r))) return true;
                }
                return false;
            } catch (Exception ex) {
                plugin.debug("[TownyHook] townHasResident fallback failed: " + ex.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns an empty list rather than null, so tryAutoLinkTownClaim can iterate without a check.
     */
    private Collection<?> getTownResidents(Object town) {
        if (town == null) return Collections.emptyList();
        try {
            Method getResidents = town.getClass().getMethod("getResidents");
            return (Collection<?>) getResidents.invoke(town);
        } catch (Exception e) { return Collections.emptyList(); }
    }

    private UUID getResidentUUID(Object resident) {
        if (resident == null) return null;
        try {
            Method getUUID = resident.getClass().getMethod("getUUID");
            return (UUID) getUUID.invoke(resident);
        } catch (Exception e) { return null; }
    }

    // ── Public queries ────────────────────────────────────────────────
    public boolean isTownBlock(Location location) {
        return getTownBlock(location) != null;
    }

    public boolean isTownChunk(Chunk chunk) {
        if (!enabled || chunk == null) return false;
        // Shifting a chunk coordinate left by 4 gives its first block, and +8 picks the middle,
        // with y fixed at 64. For example, chunk (3, -2) samples block (56, 64, -24).
        Location center = new Location(chunk.getWorld(),
                (chunk.getX() << 4) + 8, 64, (chunk.getZ() << 4) + 8);
        return isTownBlock(center);
    }

    public boolean isWilderness(Location location) {
        // When disabled, or if the call fails, every location counts as wilderness.
        if (!enabled || location == null) return true;
        try {
            return (Boolean) isWildernessMethod.invoke(townyAPI, location);
        } catch (Exception e) { return true; }
    }

    public boolean overlapsAnyTownBlock(BoundingBox box, World world) {
        if (!enabled || box == null || world == null) return false;
        // Arithmetic right shift floors toward negative infinity, so block -1 maps to chunk -1 and
        // block 15 to chunk 0. A box spanning x from -5 to 20 covers chunks -1 through 1.
        int minCX = box.getMinX() >> 4;
        int minCZ = box.getMinZ() >> 4;
        int maxCX = box.getMaxX() >> 4;
        int maxCZ = box.getMaxZ() >> 4;
        // Only one centre point per chunk is tested, and the scan stops at the first town hit.
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                Location center = new Location(world, (cx << 4) + 8, 64, (cz << 4) + 8);
                if (isTownBlock(center)) {
                    plugin.debug("[TownyHook] Overlap at chunk " + cx + "," + cz);
                    return true;
                }
            }
        }
        return false;
    }

    /** The centre of the box's first town chunk, sampled as in overlapsAnyTownBlock. */
    private Location firstTownBlockIn(BoundingBox box, World world) {
        // Iterates in the same order as overlapsAnyTownBlock (x outer, z inner), so it returns the
        // chunk that produced the overlap. Returns null if no chunk matches.
        for (int cx = box.getMinX() >> 4; cx <= box.getMaxX() >> 4; cx++) {
            for (int cz = box.getMinZ() >> 4; cz <= box.getMaxZ() >> 4; cz++) {
                Location center = new Location(world, (cx << 4) + 8, 64, (cz << 4) + 8);
                if (isTownBlock(center)) return center;
            }
        }
        return null;
    }

    /**
     * Chains location to town block to town, and player UUID to resident; any missing link gives
     * false.
     */
    public boolean isPlayerResidentOfTown(Player player, Location location) {
        if (!enabled || player == null || location == null) return false;
        try {
            Object townBlock = getTownBlock(location);
            if (townBlock == null) return false;
            Object town = getTownFromBlock(townBlock);
            if (town == null) return false;
            Object resident = getResident(player.getUniqueId());
            if (resident == null) return false;
            return townHasResident(town, resident);
        } catch (Exception e) {
            plugin.debug("[TownyHook] isPlayerResidentOfTown failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Needs no resident lookup: it only compares the mayor's UUID with the player's.
     */
    public boolean isPlayerMayor(Player player, Location location) {
        if (!enabled || player == null || location == null) return false;
        try {
            Object townBlock = getTownBlock(location);
            if (townBlock == null) return false;
            Object town = getTownFromBlock(townBlock);
            if (town == null) return false;
            UUID mayorUUID = getMayorUUID(town);
            if (mayorUUID == null) return false;
            return mayorUUID.equals(player.getUniqueId());
        } catch (Exception e) {
            plugin.debug("[TownyHook] isPlayerMayor failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a denial message if this player should be blocked from claiming
     * at this location per Towny rules, or null if claiming is allowed.
     *
     * Checks mayor-bypass and coexist-mode before blocking.
     */
    public String getClaimDenialReason(Player player, Location location,
                                       World world, BoundingBox box) {
        if (!enabled) return null;
        // player must not be null, because it is dereferenced here without a check, unlike the
        // other public methods. The bypass permission skips every Towny lookup.
        if (player.hasPermission("valnorel.bypass")) {
            plugin.debug("[TownyHook] Player " + player.getName()
                    + " has bypass — skipping Towny check.");
            return null;
        }

        // With a box, every chunk the box touches is sampled; without one, only the single
        // location is checked.
        boolean overlapsTown = (box != null)
                ? overlapsAnyTownBlock(box, world)
                : isTownBlock(location);

        // Anything not overlapping a town counts as wilderness
        boolean inWilderness = !overlapsTown;

        // The town and wilderness branches are exclusive. An overlap with blockClaimingInTowns off
        // skips both branches and returns null.
        if (overlapsTown && blockClaimingInTowns()) {
            // The checks below ask about the town the box overlaps; the location may lie outside it.
            if (box != null && !isTownBlock(location)) location = firstTownBlockIn(box, world);
            // ── Mayor bypass ──
            if (isMayorBypass() && isPlayerMayor(player, location)) {
                plugin.debug("[TownyHook] " + player.getName()
                        + " is mayor — mayor bypass granted.");
                return null;
            }
            // ── Coexist mode: residents can claim if config allows ──
            if (isCoexistMode() && isPlayerResidentOfTown(player, location)) {
                plugin.debug("[TownyHook] " + player.getName()
                        + " is resident — coexist mode granted.");
                return null;
            }
            // Uses the possibly replaced location, so the message names the overlapped town rather
            // than the player's spot.
            String townName = getTownNameAt(location);
            if (townName != null) {
                return "§cThis chunk belongs to the Towny town §6" + townName + "§c!\n"
                     + "§7Residents: Join the town to claim here.\n"
                     + "§7Use §e/town §7to manage Towny claims.";
            }
            return "§cThis chunk belongs to a Towny town!\n"
                 + "§7Use §e/town §7to manage Towny claims.";
        }

        // Reached with inWilderness true only when no sampled chunk belonged to a town.
        if (inWilderness && blockClaimingInWilderness()) {
            return "§cClaiming in Towny wilderness is disabled on this server!\n"
                 + "§7Join or create a Towny town to claim land.";
        }

        return null;
    }

    public boolean shouldDeferToTowny(Location location) {
        // True only when the hook is enabled, skip-protection is on and the location is a town
        // block.
        if (!enabled || !skipProtectionInTowns()) return false;
        return isTownBlock(location);
    }

    /**
     * Grants ACCESS trust on the claim to all residents of a Towny town
     * in an adjacent chunk, if the claiming player is a resident of it.
     */
    public void tryAutoLinkTownClaim(Player player, Claim claim, Location location) {
        if (!enabled || !isAutoLinkEnabled()) return;
        // location may be null here; findAdjacentTown handles that by returning null.
        if (claim == null || player == null) return;

        // Find a town in the adjacent chunks
        Object nearbyTown = findAdjacentTown(location);
        if (nearbyTown == null) return;

        // Check if this player is a resident of that town
        if (!isPlayerResidentOfTownObj(player, nearbyTown)) return;

        // Get all residents
        String townName = getTownName(nearbyTown);
        // Every resolvable resident except the claimer gets ACCESS trust on the claim; entries
        // whose UUID cannot be read are skipped.
        Collection<?> residents = getTownResidents(nearbyTown);
        int linked = 0;
        for (Object resident : residents) {
            UUID resUUID = getResidentUUID(resident);
            if (resUUID == null) continue;
            if (resUUID.equals(player.getUniqueId())) continue; // skip self
            claim.addTrust(resUUID, TrustLevel.ACCESS);
            linked++;
        }
        if (linked > 0) {
            final int finalLinked = linked;
            final String finalTownName = townName != null ? townName : "Unknown";
            // The chat message is queued through the Bukkit scheduler and runs on the main server
            // thread in a later tick.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                player.sendMessage("§a§l[Claims] §7Auto-linked §b" + finalLinked
                        + " §7members of Towny town §6" + finalTownName
                        + " §7with §eACCESS §7trust."));
            plugin.debug("[TownyHook] Auto-linked " + linked
                    + " residents of " + townName + " to claim " + claim.getId());
        }
    }

    // ── Town query helpers ────────────────────────────────────────────

    /** Finds a town in one of the four chunks neighbouring the given location. */
    private Object findAdjacentTown(Location location) {
        // Checks the +x, -x, +z and -z neighbour chunks in that order, sampling each centre at y
        // 64. The location's own chunk is not checked, and the first town found wins.
        if (location == null || location.getWorld() == null) return null;
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        int[][] neighbours = {{cx+1,cz},{cx-1,cz},{cx,cz+1},{cx,cz-1}};
        for (int[] n : neighbours) {
            Location check = new Location(location.getWorld(),
                    (n[0] << 4) + 8, 64, (n[1] << 4) + 8);
            Object tb = getTownBlock(check);
            if (tb != null) {
                Object town = getTownFromBlock(tb);
                if (town != null) return town;
            }
        }
        return null;
    }

    /**
     * Same test as isPlayerResidentOfTown, but it starts from a town object instead of a location.
     */
    private boolean isPlayerResidentOfTownObj(Player player, Object town) {
        if (player == null || town == null) return false;
        Object resident = getResident(player.getUniqueId());
        if (resident == null) return false;
        return townHasResident(town, resident);
    }

    public String getTownNameAt(Location location) {
        if (!enabled || location == null) return null;
        // getTownFromBlock and getTownName both accept null, so a missing town block chains
        // through to a null name without extra checks.
        Object town = getTownFromBlock(getTownBlock(location));
        return getTownName(town);
    }

    public String getMayorNameAt(Location location) {
        if (!enabled || location == null) return null;
        Object tb = getTownBlock(location);
        Object town = getTownFromBlock(tb);
        return getMayorName(town);
    }

    public String buildTownInfoLines(Location location) {
        // Returns null when the hook is disabled or inspect info is turned off. Otherwise it
        // returns a short wilderness note or a multi-line town summary.
        if (!enabled || !showTownInfoOnInspect()) return null;
        if (location == null || location.getWorld() == null) return null;

        if (isWilderness(location)) {
            return "§7Towny: §aWilderness\n§7ULC can claim this area freely.";
        }

        String townName  = getTownNameAt(location);
        // Looks up the town block a second time, separately from getTownNameAt.
        String mayorName = getMayorNameAt(location);

        StringBuilder sb = new StringBuilder();
        // Falls back to "Unknown" when the name cannot be read even though isWilderness reported a
        // town.
        sb.append("§7Towny Town: §6").append(townName != null ? townName : "Unknown");
        if (mayorName != null) sb.append("\n§7Mayor: §f").append(mayorName);
        if (isCoexistMode())
            sb.append("\n§7Coexist: §aEnabled §8(residents can ULC claim here)");
        if (isMayorBypass())
            sb.append("\n§7Mayor Bypass: §aEnabled §8(mayor can always ULC claim)");
        sb.append("\n§c⚠ This chunk is owned by a Towny town");
        return sb.toString();
    }
}
