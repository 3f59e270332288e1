/*
 * Tracks which claim each player stands in and, when a horizontal move crosses a claim boundary,
 * shows enter and/or leave messages, plays sounds and applies potion effects. handlePlayerMove
 * compares the claim at the destination with the cached claim in playerCurrentClaim, updates the
 * cache, then routes to handleEnterClaim or handleLeaveClaim. Each handler builds placeholder
 * values, resolves message text through the message manager and delivers it in the player's stored
 * style. initPlayer should seed the cache before a player's first move, and removePlayer should
 * drop the entry afterwards. Style and opt-out choices live in the player's persistent data
 * container, so they outlive the cache.
 */
package com.valnorel.managers;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages territory enter/leave notifications.
 *
 * Detects when a player moves from one claim to another (or between wilderness and a claim)
 * and delivers notifications via the player's preferred style (CHAT, ACTIONBAR, TITLE, TITLE_AND_CHAT).
 *
 * Uses a Map<UUID,UUID> to cache each player's current claim, then compares on movement.
 * Never fires when a player moves within the same claim.
 */
public class TerritoryNotificationManager {

    private final ValnoRel plugin;
    /**
     * Messages use ampersand colour codes, so text such as "&aWelcome" is turned into a green
     * component.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    // Stores the last known claim for each player (null UUID = wilderness)
    private final Map<UUID, UUID> playerCurrentClaim = new HashMap<>();

    // PDC keys
    private static final String PDC_STYLE = "territory_notification_style";
    /**
     * Both keys are namespaced with the plugin when used, so they cannot clash with other plugins'
     * data on the same player.
     */
    private static final String PDC_ENABLED = "territory_notifications_enabled";

    public TerritoryNotificationManager(ValnoRel plugin) {
        this.plugin = plugin;
    }

    /**
     * Handles a player movement. Fires notifications only when the block X/Z position changed
     * AND the claim at the new location differs from the cached claim.
     */
    public void handlePlayerMove(Player player, Location from, Location to) {
        // Feature disabled?
        if (!plugin.getConfigManager().isTerritoryNotificationsEnabled()) return;
        // Same block column? No check needed.
        if ((from.getBlockX() >> 4) == (to.getBlockX() >> 4) &&
            (from.getBlockZ() >> 4) == (to.getBlockZ() >> 4) &&
            from.getBlockX() == to.getBlockX() &&
            from.getBlockZ() == to.getBlockZ()) return;

        UUID playerUUID = player.getUniqueId();
        // A player with no entry reads as null here, exactly like wilderness, so an uninitialised
        // player who is standing in a claim gets an enter notification on the first column change.
        UUID previousClaimId = playerCurrentClaim.get(playerUUID);
        Claim claimAtNew = plugin.getClaimManager().getClaimAt(to);
        // Claims are compared by id rather than by object, so a claim object that has been
        // reloaded still counts as the same claim.
        UUID currentClaimId = claimAtNew != null ? claimAtNew.getId() : null;

        // Same claim? Nothing to do.
        if (isSameClaim(previousClaimId, currentClaimId)) return;

        // Claim changed -> update cache and fire appropriate notification
        playerCurrentClaim.put(playerUUID, currentClaimId);
        // Per-player opt-out? Checked after the cache update, so the cache follows the player.
        if (!isPlayerNotificationsEnabled(player)) return;

        // The null/null case never reaches this point because isSameClaim treats two nulls as
        // equal and returns early.
        if (previousClaimId == null && currentClaimId != null) {
            // Wilderness -> Claim: fire ENTER
            handleEnterClaim(player, claimAtNew);
        } else if (previousClaimId != null && currentClaimId == null) {
            // Claim -> Wilderness: fire LEAVE
            Claim previousClaim = plugin.getClaimManager().getClaim(previousClaimId);
            // If the id no longer resolves to a claim, handleLeaveClaim receives null and does
            // nothing, but the cache has already moved on.
            handleLeaveClaim(player, previousClaim);
        } else if (previousClaimId != null && currentClaimId != null) {
            // Claim -> Claim: fire both LEAVE and ENTER
            Claim previousClaim = plugin.getClaimManager().getClaim(previousClaimId);
            // The leave message is sent before the enter message, so in the TITLE style the enter
            // title replaces the leave title and is the one left on screen.
            handleLeaveClaim(player, previousClaim);
            handleEnterClaim(player, claimAtNew);
        }
        // If both are null, we already handled the same-claim check above
    }

    /**
     * Remove a player from the cache.
     */
    public void removePlayer(UUID uuid) {
        // Without this the map keeps one entry per player who has ever joined. A later rejoin with
        // no initPlayer call would compare against a stale claim.
        playerCurrentClaim.remove(uuid);
    }

    /**
     * Initialize a player's claim cache.
     * Does NOT fire notifications.
     */
    public void initPlayer(Player player) {
        // Seeding the cache silently means a player who logs in or respawns inside a claim is not
        // greeted until they actually cross a boundary.
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());
        playerCurrentClaim.put(player.getUniqueId(), claim != null ? claim.getId() : null);
    }

    // ======================== ENTER NOTIFICATION ========================

    private void handleEnterClaim(Player player, Claim claim) {
        // This guard protects the getOwnerUUID call below against a missing claim.
        if (claim == null) return;

        String ownerName = getOwnerName(claim);
        String claimName = getClaimDisplayName(claim, ownerName);
        // isOwn picks the "-own" message keys, sounds and effects when the player owns the claim
        // being entered.
        boolean isOwn = claim.getOwnerUUID().equals(player.getUniqueId());

        // Build placeholders
        Map<String, String> placeholders = buildPlaceholders(claim, claimName, ownerName, player);

        // Get player style
        String style = getPlayerStyle(player);

        // Deliver notification based on style
        switch (style.toUpperCase()) {
            // The style is upper-cased because the config default may be stored in any case;
            // setPlayerStyle already stores upper case.
            case "TITLE":
                sendEnterTitle(player, placeholders, isOwn);
                break;
            case "ACTIONBAR":
                sendEnterActionBar(player, placeholders, isOwn);
                break;
            case "CHAT":
                sendEnterChat(player, placeholders, isOwn);
                break;
            case "TITLE_AND_CHAT":
                sendEnterTitle(player, placeholders, isOwn);
                sendEnterChat(player, placeholders, isOwn);
                break;
            // Any unrecognised style, such as a typo in the config default, falls back to a title.
            default:
                sendEnterTitle(player, placeholders, isOwn);
                break;
        }

        // Sound
        playEnterSound(player, isOwn);

        // Effects (via config)
        applyEnterEffects(player, isOwn);
    }

    // ======================== LEAVE NOTIFICATION ========================

    private void handleLeaveClaim(Player player, Claim claim) {
        if (claim == null) return;
        // Leaving has its own global switch, while entering is gated only by the general feature
        // flag. Leave applies no potion effect.
        if (!plugin.getConfigManager().isTerritoryLeaveEnabled()) return;

        String ownerName = getOwnerName(claim);
        String claimName = getClaimDisplayName(claim, ownerName);
        boolean isOwn = claim.getOwnerUUID().equals(player.getUniqueId());

        Map<String, String> placeholders = buildPlaceholders(claim, claimName, ownerName, player);
        String style = getPlayerStyle(player);

        switch (style.toUpperCase()) {
            case "TITLE":
                sendLeaveTitle(player, placeholders, isOwn);
                break;
            case "ACTIONBAR":
                sendLeaveActionBar(player, placeholders, isOwn);
                break;
            case "CHAT":
                sendLeaveChat(player, placeholders, isOwn);
                break;
            case "TITLE_AND_CHAT":
                sendLeaveTitle(player, placeholders, isOwn);
                sendLeaveChat(player, placeholders, isOwn);
                break;
            default:
                sendLeaveTitle(player, placeholders, isOwn);
                break;
        }

        playLeaveSound(player, isOwn);
    }

    // ======================== TITLE ========================

    private void sendEnterTitle(Player player, Map<String, String> placeholders, boolean isOwn) {
        // Each title uses four keys: enter or leave, each with an owner and a non-owner variant.
        String titleKey = isOwn ? "territory.enter-own.title" : "territory.enter.title";
        String subtitleKey = isOwn ? "territory.enter-own.subtitle" : "territory.enter.subtitle";

        sendTitle(player, titleKey, subtitleKey, placeholders);
    }

    private void sendLeaveTitle(Player player, Map<String, String> placeholders, boolean isOwn) {
        String titleKey = isOwn ? "territory.leave-own.title" : "territory.leave.title";
        String subtitleKey = isOwn ? "territory.leave-own.subtitle" : "territory.leave.subtitle";

        sendTitle(player, titleKey, subtitleKey, placeholders);
    }

    private void sendTitle(Player player, String titleKey, String subtitleKey, Map<String, String> placeholders) {
        String titleStr = resolvePlaceholders(getMessage(titleKey), placeholders);
        String subtitleStr = resolvePlaceholders(getMessage(subtitleKey), placeholders);

        // The fade and stay values are in server ticks.
        int fadeIn = plugin.getConfigManager().getTitleFadeIn();
        int stay = plugin.getConfigManager().getTitleStay();
        int fadeOut = plugin.getConfigManager().getTitleFadeOut();

        Component titleComp = SERIALIZER.deserialize(titleStr);
        Component subtitleComp = SERIALIZER.deserialize(subtitleStr);

        // One tick is 50 ms, so a stay of 70 ticks becomes 3500 ms. The 50L factor makes the
        // multiplication use long arithmetic.
        net.kyori.adventure.title.Title.Times times = net.kyori.adventure.title.Title.Times.times(
            java.time.Duration.ofMillis(fadeIn * 50L),
            java.time.Duration.ofMillis(stay * 50L),
            java.time.Duration.ofMillis(fadeOut * 50L)
        );

        net.kyori.adventure.title.Title title = net.kyori.adventure.title.Title.title(
            titleComp, subtitleComp, times
        );

        player.showTitle(title);
    }

    // ======================== ACTION BAR ========================

    private void sendEnterActionBar(Player player, Map<String, String> placeholders, boolean isOwn) {
        String key = isOwn ? "territory.enter-own.actionbar" : "territory.enter.actionbar";
        sendActionBar(player, key, placeholders);
    }

    private void sendLeaveActionBar(Player player, Map<String, String> placeholders, boolean isOwn) {
        String key = isOwn ? "territory.leave-own.actionbar" : "territory.leave.actionbar";
        sendActionBar(player, key, placeholders);
    }

    private void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        String msg = resolvePlaceholders(getMessage(key), placeholders);
        // Unlike chat, an empty action bar message is still sent, which simply clears the bar.
        player.sendActionBar(SERIALIZER.deserialize(msg));
    }

    // ======================== CHAT ========================

    private void sendEnterChat(Player player, Map<String, String> placeholders, boolean isOwn) {
        String key = isOwn ? "territory.enter-own.chat" : "territory.enter.chat";
        sendChat(player, key, placeholders);
    }

    private void sendLeaveChat(Player player, Map<String, String> placeholders, boolean isOwn) {
        String key = isOwn ? "territory.leave-own.chat" : "territory.leave.chat";
        sendChat(player, key, placeholders);
    }

    private void sendChat(Player player, String key, Map<String, String> placeholders) {
        String msg = resolvePlaceholders(getMessage(key), placeholders);
        // An empty message lets server admins turn off chat output for one case without changing
        // the style.
        if (!msg.isEmpty()) {
            player.sendMessage(SERIALIZER.deserialize(msg));
        }
    }

    // ======================== SOUND ========================

    private void playEnterSound(Player player, boolean isOwn) {
        String soundName = isOwn ? plugin.getConfigManager().getTerritoryEnterOwnSound()
            : plugin.getConfigManager().getTerritoryEnterSound();
        float volume = plugin.getConfigManager().getTerritoryEnterSoundVolume();
        float pitch = plugin.getConfigManager().getTerritoryEnterSoundPitch();
        playSound(player, soundName, volume, pitch);
    }

    private void playLeaveSound(Player player, boolean isOwn) {
        String soundName = isOwn ? plugin.getConfigManager().getTerritoryLeaveOwnSound()
            : plugin.getConfigManager().getTerritoryLeaveSound();
        float volume = plugin.getConfigManager().getTerritoryLeaveSoundVolume();
        float pitch = plugin.getConfigManager().getTerritoryLeaveSoundPitch();
        playSound(player, soundName, volume, pitch);
    }

    private void playSound(Player player, String soundName, float volume, float pitch) {
        // The null check runs first so the string calls after it cannot fail. "NONE" in any case,
        // or an empty string, disables the sound.
        if (soundName == null || soundName.equalsIgnoreCase("NONE") || soundName.isEmpty()) return;
        try {
            // valueOf needs the exact constant name after upper-casing. An unknown name throws,
            // which is logged on every boundary crossing rather than stopping the move.
            org.bukkit.Sound sound = org.bukkit.Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid territory sound: " + soundName);
        }
    }

    // ======================== EFFECTS (via config) ========================

    private void applyEnterEffects(Player player, boolean isOwn) {
        // The effect settings are read straight from the plugin config under this path, with
        // .type, .duration-ticks and .amplifier child keys.
        String effectKey = isOwn ? "territory-notifications.effects.enter-own" : "territory-notifications.effects.enter";
        applyConfiguredEffect(player, effectKey);
    }

    private void applyConfiguredEffect(Player player, String configPath) {
        org.bukkit.configuration.file.FileConfiguration config = plugin.getConfig();
        // A missing type defaults to "NONE", so no effect is applied unless the path is
        // configured.
        String typeName = config.getString(configPath + ".type", "NONE");
        if (typeName.equalsIgnoreCase("NONE") || typeName.isEmpty()) return;

        // The defaults are 60 ticks (three seconds) and amplifier 0, which is level I.
        int durationTicks = config.getInt(configPath + ".duration-ticks", 60);
        int amplifier = config.getInt(configPath + ".amplifier", 0);

        try {
            PotionEffectType effectType = PotionEffectType.getByName(typeName.toUpperCase());
            if (effectType == null) {
                plugin.getLogger().warning("Invalid potion effect type: " + typeName);
                return;
            }
            // The three flags make the effect ambient, show particles and show the icon. Adding it
            // can override an existing effect of the same type.
            PotionEffect effect = new PotionEffect(effectType, durationTicks, amplifier, true, true, true);
            player.addPotionEffect(effect);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not apply territory effect: " + typeName);
        }
    }

    // ======================== PLAYER STYLE (PDC persistence) ========================

    /**
     * Get the player's preferred notification style from PersistentDataContainer.
     * Falls back to config default if not set or empty.
     */
    public String getPlayerStyle(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // An unset or empty stored value falls back to the config default on every call, so
        // changing the default affects all players who never chose a style.
        NamespacedKey key = new NamespacedKey(plugin, PDC_STYLE);
        String stored = pdc.get(key, PersistentDataType.STRING);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        return plugin.getConfigManager().getDefaultTerritoryStyle();
    }

    /**
     * Set the player's preferred notification style in PersistentDataContainer.
     */
    public void setPlayerStyle(Player player, String style) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, PDC_STYLE);
        // The value is not checked against the known styles here, so an unknown style is stored as
        // given and later falls back to a title.
        pdc.set(key, PersistentDataType.STRING, style.toUpperCase());
        // saveData writes the player file right away, so the choice survives a crash before the
        // next normal save.
        player.saveData();
    }

    /**
     * Check if territory notifications are enabled for this player.
     */
    public boolean isPlayerNotificationsEnabled(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, PDC_ENABLED);
        Byte stored = pdc.get(key, PersistentDataType.BYTE);
        // Only a stored 1 means enabled; any other stored byte means disabled, and an absent key
        // means enabled.
        if (stored != null) {
            return stored == (byte) 1;
        }
        return true; // Default to enabled
    }

    /**
     * Enable or disable territory notifications for this player.
     */
    public void setPlayerNotificationsEnabled(Player player, boolean enabled) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, PDC_ENABLED);
        pdc.set(key, PersistentDataType.BYTE, enabled ? (byte) 1 : (byte) 0);
        player.saveData();
    }

    // ======================== HELPERS ========================

    private boolean isSameClaim(UUID a, UUID b) {
        // Null stands for wilderness, so two nulls count as the same place.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    private String getOwnerName(Claim claim) {
        // This uses the server's cached name for the owner. An owner who has never been seen by
        // this server shows as "Unknown".
        String cached = org.bukkit.Bukkit.getOfflinePlayer(claim.getOwnerUUID()).getName();
        return cached != null ? cached : "Unknown";
    }

    private String getClaimDisplayName(Claim claim, String ownerName) {
        String name = claim.getName();
        // An unnamed claim gets a name built from its owner, for example an owner named Alex gives
        // "Alex's Claim".
        if (name != null && !name.isEmpty()) return name;
        return ownerName + "'s Claim";
    }

    private Map<String, String> buildPlaceholders(Claim claim, String claimName, String ownerName, Player player) {
        Map<String, String> ph = new HashMap<>();
        // The keys are used as %claim_name%, %owner%, %player% and %world% in message text.
        ph.put("claim_name", claimName);
        ph.put("owner", ownerName);
        ph.put("player", player.getName());
        ph.put("world", player.getWorld().getName());
        return ph;
    }

    private String getMessage(String path) {
        return plugin.getMessageManager().getMessage(path);
    }

    private String resolvePlaceholders(String message, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Values are inserted before the text is deserialised, so colour codes inside a claim
            // or player name also take effect. Tokens with no matching key are left as they are.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }
}
