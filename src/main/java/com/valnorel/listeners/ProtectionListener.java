/*
 * Bukkit listener that protects claimed land by cancelling or trimming block, interact, bucket,
 * fluid-flow, entity-damage and explosion events. Every handler first checks whether the world is
 * enabled in config, and most then hand the spot to Towny when its hook claims it. After that the
 * handler asks the plugin's claim, trust and config managers for a decision. The static sets sort
 * blocks, buckets and entity types into the rule that applies to them. The class has no mutable
 * state of its own, and all handlers run at HIGH priority and skip events another plugin already
 * cancelled.
 */
package com.valnorel.listeners;

import com.valnorel.ValnoRel;
import com.valnorel.hooks.TownyHook;
import com.valnorel.models.Claim;
import com.valnorel.utils.MessageUtil;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Listens for events within claims and enforces protection rules.
 * PvP toggle, fluid protection, bypass permission, mob damage
 * and explosion protection.
 */
public class ProtectionListener implements Listener {

    /**
     * Owning plugin, used to reach the claim, trust, config and Towny managers and the debug
     * logger.
     */
    private final ValnoRel plugin;

    /**
     * Entity types shielded inside claims. A player needs build trust to hurt them, and other
     * damagers are blocked entirely when mob-damage prevention is on. Any type not listed, such as
     * hostile mobs, gets no protection.
     */
    private static final Set<EntityType> PROTECTED_ENTITY_TYPES = Set.of(
            EntityType.VILLAGER, EntityType.WANDERING_TRADER, EntityType.TRADER_LLAMA,
            EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM,
            EntityType.CAT, EntityType.WOLF, EntityType.HORSE, EntityType.DONKEY,
            EntityType.MULE, EntityType.LLAMA, EntityType.PIG, EntityType.COW,
            EntityType.SHEEP, EntityType.CHICKEN, EntityType.RABBIT, EntityType.TURTLE,
            EntityType.FOX, EntityType.BEE, EntityType.PANDA, EntityType.POLAR_BEAR,
            EntityType.AXOLOTL, EntityType.ALLAY, EntityType.FROG,
            EntityType.GOAT, EntityType.STRIDER, EntityType.PARROT, EntityType.OCELOT
    );

    /**
     * Clicked blocks that need container trust. Set.of rejects duplicates, so a repeated entry
     * makes class initialisation fail.
     */
    private static final Set<Material> CONTAINER_MATERIALS = Set.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
            Material.HOPPER, Material.DROPPER, Material.DISPENSER,
            Material.SHULKER_BOX, Material.ENDER_CHEST,
            Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX, Material.MAGENTA_SHULKER_BOX,
            Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
            Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX,
            Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
            Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX,
            Material.BLACK_SHULKER_BOX,
            Material.BREWING_STAND, Material.ENCHANTING_TABLE,
            Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
            Material.BEACON
    );

    /**
     * Redstone inputs, doors, trapdoors and gates that need the lighter access trust. These are
     * checked only when the block is not a container. As with every Set.of here, each entry must
     * be unique.
     */
    private static final Set<Material> ACCESS_MATERIALS = Set.of(
            Material.LEVER,
            Material.STONE_BUTTON, Material.OAK_BUTTON, Material.SPRUCE_BUTTON,
            Material.BIRCH_BUTTON, Material.JUNGLE_BUTTON, Material.ACACIA_BUTTON,
            Material.DARK_OAK_BUTTON, Material.CRIMSON_BUTTON, Material.WARPED_BUTTON,
            Material.POLISHED_BLACKSTONE_BUTTON,
            Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.BIRCH_DOOR,
            Material.JUNGLE_DOOR, Material.ACACIA_DOOR, Material.DARK_OAK_DOOR,
            Material.CRIMSON_DOOR, Material.WARPED_DOOR, Material.IRON_DOOR,
            Material.OAK_TRAPDOOR, Material.SPRUCE_TRAPDOOR, Material.BIRCH_TRAPDOOR,
            Material.JUNGLE_TRAPDOOR, Material.ACACIA_TRAPDOOR, Material.DARK_OAK_TRAPDOOR,
            Material.CRIMSON_TRAPDOOR, Material.WARPED_TRAPDOOR, Material.IRON_TRAPDOOR,
            Material.OAK_FENCE_GATE, Material.SPRUCE_FENCE_GATE, Material.BIRCH_FENCE_GATE,
            Material.JUNGLE_FENCE_GATE, Material.ACACIA_FENCE_GATE, Material.DARK_OAK_FENCE_GATE,
            Material.MANGROVE_BUTTON, Material.MANGROVE_DOOR, Material.MANGROVE_TRAPDOOR,
            Material.MANGROVE_FENCE_GATE,
            Material.CRIMSON_FENCE_GATE, Material.WARPED_FENCE_GATE
    );

    /**
     * Buckets whose contents count as water, including the mob buckets, so one water setting
     * governs all of them.
     */
    private static final Set<Material> WATER_BUCKETS = Set.of(
            Material.WATER_BUCKET, Material.AXOLOTL_BUCKET,
            Material.COD_BUCKET, Material.SALMON_BUCKET,
            Material.TROPICAL_FISH_BUCKET, Material.PUFFERFISH_BUCKET,
            Material.TADPOLE_BUCKET
    );

    /**
     * Lava and powder snow each have their own stranger-placement setting, so they are kept in
     * separate sets.
     */
    private static final Set<Material> LAVA_BUCKETS = Set.of(Material.LAVA_BUCKET);
    private static final Set<Material> POWDER_SNOW_BUCKETS = Set.of(Material.POWDER_SNOW_BUCKET);

    /**
     * Source block types treated as water for flow checks. A bubble column counts as water here.
     */
    private static final Set<Material> WATER_BLOCKS = Set.of(
            Material.WATER, Material.BUBBLE_COLUMN
    );

    private static final Set<Material> LAVA_BLOCKS = Set.of(Material.LAVA);

    public ProtectionListener(ValnoRel plugin) {
        this.plugin = plugin;
    }

    /**
     * True when Towny is co-installed and wants to handle this spot.
     */
    private boolean shouldDeferToTowny(Location location) {
        // The hook is null or disabled when Towny is absent, and then the method returns false so
        // this plugin's own protection applies.
        TownyHook th = plugin.getTownyHook();
        if (th != null && th.isEnabled()) {
            return th.shouldDeferToTowny(location);
        }
        return false;
    }

    /**
     * Check whether ULC is allowed to protect in this world.
     */
    private boolean isWorldAllowed(Location location) {
        // A missing location or world counts as allowed, so protection still runs instead of being
        // silently skipped.
        if (location == null || location.getWorld() == null) return true;
        return plugin.getConfigManager().isWorldAllowed(location.getWorld().getName());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The world check comes before the Towny lookup, so disabled worlds cost no Towny call.
        if (!isWorldAllowed(event.getBlock().getLocation())) return;
        Player player = event.getPlayer();
        Block block = event.getBlock();

        if (shouldDeferToTowny(block.getLocation())) {
            plugin.debug("[Protection] Defer block-break to Towny at " + fmt(block.getLocation()));
            return;
        }

        // Build trust at the broken block decides the outcome. On denial the break is cancelled
        // and the player is told.
        if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
            event.setCancelled(true);
            MessageUtil.sendNoPermission(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isWorldAllowed(event.getBlock().getLocation())) return;
        Player player = event.getPlayer();
        Block block = event.getBlock();

        if (shouldDeferToTowny(block.getLocation())) {
            plugin.debug("[Protection] Defer block-place to Towny at " + fmt(block.getLocation()));
            return;
        }

        // Placement uses the same build-trust rule as breaking, checked at the placed block's
        // position.
        if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
            event.setCancelled(true);
            MessageUtil.sendNoPermission(player);
        }
    }

    /**
     * No click action is filtered, so left and right clicks on a listed block are checked alike.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are ignored.
        if (block == null) return;
        if (!isWorldAllowed(block.getLocation())) return;

        if (shouldDeferToTowny(block.getLocation())) {
            plugin.debug("[Protection] Defer interact to Towny at " + fmt(block.getLocation()));
            return;
        }

        Material type = block.getType();

        // Containers are checked first, and the early return means a container never also goes
        // through the access check.
        if (CONTAINER_MATERIALS.contains(type)) {
            if (!plugin.getTrustManager().canAccessContainers(player, block.getLocation())) {
                event.setCancelled(true);
                MessageUtil.sendNoPermission(player);
            }
            return;
        }

        // Blocks in neither set stay unchecked here; breaking or placing them is handled by the
        // block events instead.
        if (ACCESS_MATERIALS.contains(type)) {
            if (!plugin.getTrustManager().canAccess(player, block.getLocation())) {
                event.setCancelled(true);
                MessageUtil.sendNoPermission(player);
            }
        }
    }

    // ── Bucket protection ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Order of checks: world, Towny, bypass permission, fluid-protection toggle, claim lookup,
        // then the per-bucket rule. Each step can allow the event early.
        Player player   = event.getPlayer();
        Block  block    = event.getBlock();
        Material bucket = event.getBucket();

        if (!isWorldAllowed(block.getLocation())) return;

        if (shouldDeferToTowny(block.getLocation())) {
            plugin.debug("[Protection] Defer bucket-empty to Towny at " + fmt(block.getLocation()));
            return;
        }

        // Players with the bypass permission skip every fluid rule below.
        if (player.hasPermission("valnorel.bypass")) return;
        if (!plugin.getConfigManager().isFluidProtectionEnabled()) return;

        Claim claim = plugin.getClaimManager().getClaimAt(block.getLocation());
        // Emptying a bucket outside any claim is always allowed.
        if (claim == null) return;

        if (WATER_BUCKETS.contains(bucket)) {
            // When strangers may place water, build trust is not checked at all.
            if (plugin.getConfigManager().allowWaterPlacementByStrangers()) return;
            if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
                event.setCancelled(true);
                plugin.debug("[Protection] Blocked water bucket by " + player.getName() + " in claim " + claim.getId());
                MessageUtil.sendNoPermission(player);
            }
            return;
        }

        // Lava follows the water pattern but uses its own stranger setting.
        if (LAVA_BUCKETS.contains(bucket)) {
            if (plugin.getConfigManager().allowLavaPlacementByStrangers()) return;
            if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
                event.setCancelled(true);
                plugin.debug("[Protection] Blocked lava bucket by " + player.getName() + " in claim " + claim.getId());
                MessageUtil.sendNoPermission(player);
            }
            return;
        }

        // Bucket types in none of the three sets fall through, and the event goes ahead.
        if (POWDER_SNOW_BUCKETS.contains(bucket)) {
            if (plugin.getConfigManager().allowPowderSnowPlacementByStrangers()) return;
            if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
                event.setCancelled(true);
                plugin.debug("[Protection] Blocked powder-snow bucket by " + player.getName() + " in claim " + claim.getId());
                MessageUtil.sendNoPermission(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Filling uses a single stranger setting for every fluid, so the bucket type is never
        // read.
        Player player   = event.getPlayer();
        Block  block    = event.getBlock();

        if (!isWorldAllowed(block.getLocation())) return;

        if (shouldDeferToTowny(block.getLocation())) {
            plugin.debug("[Protection] Defer bucket-fill to Towny at " + fmt(block.getLocation()));
            return;
        }

        if (player.hasPermission("valnorel.bypass")) return;
        if (!plugin.getConfigManager().isFluidProtectionEnabled()) return;
        // The stranger setting is checked before the claim lookup, so that lookup is skipped when
        // filling is allowed everywhere.
        if (plugin.getConfigManager().allowBucketFillByStrangers()) return;

        Claim claim = plugin.getClaimManager().getClaimAt(block.getLocation());
        if (claim == null) return;

        if (!plugin.getTrustManager().canBuild(player, block.getLocation())) {
            event.setCancelled(true);
            plugin.debug("[Protection] Blocked bucket-fill by " + player.getName() + " in claim " + claim.getId());
            MessageUtil.sendNoPermission(player);
        }
    }

    // ── Passive fluid flow ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFluidFlow(BlockFromToEvent event) {
        // Decides whether fluid may spread from one block into a claimed block.
        Block from = event.getBlock();
        Block to   = event.getToBlock();

        Material fromType = from.getType();

        if (!isWorldAllowed(from.getLocation())) return;

        boolean isWater = WATER_BLOCKS.contains(fromType);
        boolean isLava  = LAVA_BLOCKS.contains(fromType);

        // Any source that is neither water nor lava passes untouched.
        if (!isWater && !isLava) return;
        if (!plugin.getConfigManager().isFluidProtectionEnabled()) return;

        if (isWater && plugin.getConfigManager().allowWaterFlowIntoClaims()) return;
        if (isLava  && plugin.getConfigManager().allowLavaFlowIntoClaims()) return;

        Claim toClaim = plugin.getClaimManager().getClaimAt(to.getLocation());
        // Flow into unclaimed land, including flow out of a claim, is allowed.
        if (toClaim == null) return;

        Claim fromClaim = plugin.getClaimManager().getClaimAt(from.getLocation());
        // Only flow from outside or from a different claim is cancelled. For example, water in
        // claim A spreading inside A passes, but the same water crossing into claim B is blocked,
        // and so is water from the wilderness.
        if (fromClaim != null && fromClaim.getId().equals(toClaim.getId())) return;

        event.setCancelled(true);
        plugin.debug("[Protection] Blocked " + fromType + " flow into claim " + toClaim.getId()
                + " from " + fmt(from.getLocation()) + " → " + fmt(to.getLocation()));
    }

    // ── Entity damage ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Protection is judged at the victim's location, not the attacker's.
        Entity victim   = event.getEntity();
        Entity damager  = event.getDamager();
        Location victimLoc = victim.getLocation();

        if (!isWorldAllowed(victimLoc)) return;

        if (shouldDeferToTowny(victimLoc)) {
            plugin.debug("[Protection] Defer entity damage to Towny at " + fmt(victimLoc));
            return;
        }

        Claim claim = plugin.getClaimManager().getClaimAt(victimLoc);
        // Damage outside claims is never touched.
        if (claim == null) return;

        // Direct hits and projectiles fired by a player both resolve to that player. Any other
        // damager, including an arrow from a skeleton, resolves to null and takes the non-player
        // branch.
        Player attackerPlayer = resolvePlayerAttacker(damager);

        // ── Player attacker ──────────────────────────────────────────────────
        if (attackerPlayer != null) {
            // Bypass holders may hurt anything in a claim.
            if (attackerPlayer.hasPermission("valnorel.bypass")) return;

            if (victim instanceof Player) {
                // PvP is decided only by the config flag. Trust has no effect, so even the claim
                // owner cannot attack another player when it is off.
                if (!plugin.getConfigManager().allowPvPInClaims()) {
                    event.setCancelled(true);
                    MessageUtil.sendError(attackerPlayer, "§cPvP is disabled in claims!");
                }
                return;
            }

            // Listed animals need build trust at the victim's spot, while unlisted entities may be
            // attacked by any player.
            if (isProtectedEntity(victim)) {
                if (!plugin.getTrustManager().canBuild(attackerPlayer, victimLoc)) {
                    event.setCancelled(true);
                    MessageUtil.sendNoPermission(attackerPlayer);
                }
            }
            // The return keeps player-caused damage out of the mob-damage rules below.
            return;
        }

        // ── Mob / env attacker → protect claim owner ─────────────────────────
        if (!plugin.getConfigManager().preventMobDamage()) return;

        if (victim instanceof Player player) {
            // Only the claim owner is shielded. A trusted player or visitor standing in the claim
            // still takes mob damage.
            if (claim.getOwnerUUID().equals(player.getUniqueId())) {
                event.setCancelled(true);
            }
            return;
        }

        // ── Protect listed animals from non-player damage in claims ──────────
        if (isProtectedEntity(victim)) {
            event.setCancelled(true);
            plugin.debug("[Protection] Blocked mob→entity damage on " + victim.getType()
                    + " inside claim " + claim.getId());
        }
    }

    // ── Explosion protection ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The world check uses the explosion centre, so one centred in a disabled world damages
        // claimed blocks in any world without restriction.
        if (!isWorldAllowed(event.getLocation())) return;
        if (plugin.getConfigManager().allowExplosions()) return;

        // Claimed blocks are removed from the destroy list, so they survive while unclaimed blocks
        // in the same blast still break and the explosion itself still happens.
        event.blockList().removeIf(block -> {
            Location loc = block.getLocation();
            // Let Towny handle its own towns
            if (shouldDeferToTowny(loc)) {
                plugin.debug("[Protection] Defer explosion to Towny at " + fmt(loc));
                // Keeping Towny-deferred blocks in the list leaves their fate to Towny and any
                // other listeners.
                return false;
            }
            return plugin.getClaimManager().getClaimAt(loc) != null;
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isProtectedEntity(Entity entity) {
        return PROTECTED_ENTITY_TYPES.contains(entity.getType());
    }

    /**
     * Returns the player responsible for the damage, or null when no player is behind it.
     */
    private Player resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        if (damager instanceof Projectile proj) {
            ProjectileSource src = proj.getShooter();
            // The shooter can be a non-player source such as a mob or dispenser, which yields
            // null.
            if (src instanceof Player shooter) return shooter;
        }
        return null;
    }

    /**
     * Builds a debug string from the floored block coordinates. For example, a location at x=10.7,
     * y=64, z=-3.2 in "world" gives "world[10,64,-4]".
     */
    private String fmt(Location loc) {
        if (loc == null || loc.getWorld() == null) return "null";
        return loc.getWorld().getName() + "[" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + "]";
    }
}
