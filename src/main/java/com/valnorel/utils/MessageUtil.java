/*
 * Turns message keys into Adventure components by looking them up through the plugin's message
 * manager and parsing ampersand color codes, then sends the result to a command sender. Every
 * lookup goes through the plugin singleton at call time, so the plugin instance must exist before
 * any method here runs. The send variants put the configured "prefix" message and a space in front
 * of the text, while the sendRaw, get and getComponent variants do not. Placeholder maps built
 * with placeholder and addPlaceholder are handed to the manager's two-argument lookup. Many of the
 * wrappers check a notification toggle in the config manager first and return silently when it is
 * off.
 */
package com.valnorel.utils;

import com.valnorel.ValnoRel;
import com.valnorel.managers.MessageManager;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageUtil {

    /**
     * One shared serializer parses "&"-style color and format codes for all text in this class.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Resolved on every call rather than cached, so if the plugin's manager is replaced, the next
     * message uses the new one.
     */
    private static MessageManager getMessageManager() {
        return ValnoRel.getInstance().getMessageManager();
    }

    private static ValnoRel getPlugin() {
        return ValnoRel.getInstance();
    }

    // ================================================
    // BASIC MESSAGE SENDING
    // ================================================

    public static void send(CommandSender sender, String path) {
        // Prefix and message are joined into one string before parsing, so legacy colors set in
        // the prefix carry into the message text until the message sets its own color code.
        String prefixString = getMessageManager().getMessage("prefix");
        String messageString = getMessageManager().getMessage(path);
        String fullMessage = prefixString + " " + messageString;

        Component component = SERIALIZER.deserialize(fullMessage);
        sender.sendMessage(component);
    }

    /**
     * Works like the one-argument form, but placeholders only go to the message lookup; the prefix
     * is fetched without them.
     */
    public static void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String prefixString = getMessageManager().getMessage("prefix");
        String messageString = getMessageManager().getMessage(path, placeholders);
        String fullMessage = prefixString + " " + messageString;

        Component component = SERIALIZER.deserialize(fullMessage);
        sender.sendMessage(component);
    }

    /**
     * No prefix is added, which suits multi-line listings such as the claim info blocks below.
     */
    public static void sendRaw(CommandSender sender, String path) {
        String messageString = getMessageManager().getMessage(path);
        Component component = SERIALIZER.deserialize(messageString);
        sender.sendMessage(component);
    }

    public static void sendRaw(CommandSender sender, String path, Map<String, String> placeholders) {
        String messageString = getMessageManager().getMessage(path, placeholders);
        Component component = SERIALIZER.deserialize(messageString);
        sender.sendMessage(component);
    }

    /**
     * Takes literal text instead of a key, so nothing is looked up and no prefix is added, but
     * ampersand codes in the text are still parsed.
     */
    public static void sendCustom(CommandSender sender, String message) {
        Component component = SERIALIZER.deserialize(message);
        sender.sendMessage(component);
    }

    // ================================================
    // MESSAGE RETRIEVAL
    // ================================================

    public static String get(String path) {
        // Returns the unparsed string with its ampersand codes intact, for callers that combine
        // text themselves before sending.
        return getMessageManager().getMessage(path);
    }

    public static String get(String path, Map<String, String> placeholders) {
        return getMessageManager().getMessage(path, placeholders);
    }

    public static Component getComponent(String path) {
        // Uses the same lookup as get, parsed into a component with no prefix.
        return SERIALIZER.deserialize(getMessageManager().getMessage(path));
    }

    public static Component getComponent(String path, Map<String, String> placeholders) {
        return SERIALIZER.deserialize(getMessageManager().getMessage(path, placeholders));
    }

    // ================================================
    // PLACEHOLDER HELPER
    // ================================================

    public static Map<String, String> placeholder(String key, String value) {
        // Each call builds a new mutable HashMap, so the result can be extended with
        // addPlaceholder; putting the same key again overwrites its value.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Changes the given map in place and returns that same map, so callers may ignore the return
     * value, as the wrappers below do.
     */
    public static Map<String, String> addPlaceholder(Map<String, String> map, String key, String value) {
        map.put(key, value);
        return map;
    }

    // ================================================
    // CONFIG-AWARE MESSAGE METHODS
    // ================================================

    public static void sendSuccess(CommandSender sender, String message) {
        // Checks the claim-created notification setting, so when it is off every success message
        // is dropped as well.
        if (!getPlugin().getConfigManager().showClaimCreatedNotification()) {
            return;
        }
        // The caller's text is placed into the "claims.success" template under the "message"
        // placeholder.
        send(sender, "claims.success", placeholder("message", message));
    }

    public static void sendError(CommandSender sender, String message) {
        // Has no toggle check, so errors are sent whatever the notification settings are.
        send(sender, "claims.error", placeholder("message", message));
    }

    public static void sendInfo(CommandSender sender, String message) {
        // Works like sendCustom but adds the prefix: the message is literal text, not a key.
        String prefixString = getMessageManager().getMessage("prefix");
        String fullMessage = prefixString + " " + message;

        Component component = SERIALIZER.deserialize(fullMessage);
        sender.sendMessage(component);
    }

    public static void sendWarning(CommandSender sender, String path) {
        // Only a prefixed send by key, with no separate warning template or toggle.
        send(sender, path);
    }

    // ================================================
    // COMMON COMBINED MESSAGES
    // ================================================

    public static void sendClaimCreated(Player player, int cost, int remaining) {
        if (!getPlugin().getConfigManager().showClaimCreatedNotification()) {
            return;
        }
        // For example, cost 150 and remaining 850 give the placeholders cost="150" and
        // remaining="850" for the "claims.created" template.
        Map<String, String> placeholders = placeholder("cost", String.valueOf(cost));
        addPlaceholder(placeholders, "remaining", String.valueOf(remaining));
        send(player, "claims.created", placeholders);
    }

    public static void sendInsufficientBlocks(Player player, int required, int available) {
        Map<String, String> placeholders = placeholder("required", String.valueOf(required));
        addPlaceholder(placeholders, "available", String.valueOf(available));
        send(player, "claims.insufficient-blocks", placeholders);
    }

    public static void sendClaimOverlap(Player player) {
        send(player, "claims.overlap");
    }

    public static void sendNoPermission(CommandSender sender) {
        // When the protection-denied toggle is off, the sender gets no feedback at all.
        if (!getPlugin().getConfigManager().showProtectionDeniedNotification()) {
            return;
        }
        send(sender, "protection.no-permission");
    }

    public static void sendNotInClaim(Player player) {
        send(player, "claims.not-in-claim");
    }

    public static void sendNotYourClaim(Player player) {
        send(player, "claims.not-your-claim");
    }

    public static void sendWorldGuardConflict(Player player) {
        send(player, "claims.worldguard-conflict");
    }

    public static void sendTrustAdded(Player manager, String playerName, String level) {
        // Only the trust-added toggle controls this message.
        if (!getPlugin().getConfigManager().showTrustAddedNotification()) {
            return;
        }
        Map<String, String> placeholders = placeholder("player", playerName);
        addPlaceholder(placeholders, "level", level);
        send(manager, "trust.added", placeholders);
    }

    public static void sendTrustRemoved(Player manager, String playerName) {
        // Only the trust-removed toggle controls this message.
        if (!getPlugin().getConfigManager().showTrustRemovedNotification()) {
            return;
        }
        send(manager, "trust.removed", placeholder("player", playerName));
    }

    public static void sendClaimInfo(Player player, String owner, int area, int trusted) {
        // Sends four unprefixed lines in a fixed order; each template takes one placeholder, so a
        // new single-entry map is built for each line.
        sendRaw(player, "info.claim-header");
        Map<String, String> placeholders = placeholder("owner", owner);
        sendRaw(player, "info.claim-owner", placeholders);
        placeholders = placeholder("area", String.valueOf(area));
        sendRaw(player, "info.claim-area", placeholders);
        placeholders = placeholder("count", String.valueOf(trusted));
        sendRaw(player, "info.claim-trusted", placeholders);
    }

    public static void sendClaimBlocks(Player player, int total, int used, int available) {
        // Uses the same layout for block totals; the three numbers are shown as given, with no
        // check that used plus available equals total.
        sendRaw(player, "info.blocks-header");
        Map<String, String> placeholders = placeholder("total", String.valueOf(total));
        sendRaw(player, "info.blocks-total", placeholders);
        placeholders = placeholder("used", String.valueOf(used));
        sendRaw(player, "info.blocks-used", placeholders);
        placeholders = placeholder("available", String.valueOf(available));
        sendRaw(player, "info.blocks-available", placeholders);
    }

    public static void sendChunkModeInstructions(Player player) {
        // Both instruction messages and the corner-selected message share the tool-usage toggle.
        if (!getPlugin().getConfigManager().showToolUsageNotification()) {
            return;
        }
        send(player, "modes.chunk-instructions");
    }

    public static void sendFreeModeInstructions(Player player) {
        if (!getPlugin().getConfigManager().showToolUsageNotification()) {
            return;
        }
        send(player, "modes.free-instructions");
    }

    public static void sendCornerSelected(Player player, int cornerNum, int x, int z) {
        if (!getPlugin().getConfigManager().showToolUsageNotification()) {
            return;
        }
        // For example, a second corner at x=100, z=-40 gives number="2", x="100" and z="-40".
        Map<String, String> placeholders = placeholder("number", String.valueOf(cornerNum));
        addPlaceholder(placeholders, "x", String.valueOf(x));
        addPlaceholder(placeholders, "z", String.valueOf(z));
        send(player, "modes.corner-selected", placeholders);
    }

    public static void sendReloadSuccess(CommandSender sender) {
        // Reload and language messages have no toggle check.
        send(sender, "general.reload-success");
    }

    public static void sendLanguageChanged(CommandSender sender, String language) {
        send(sender, "general.language-changed", placeholder("language", language));
    }

    public static void sendLanguageList(CommandSender sender, String languages) {
        send(sender, "general.language-list", placeholder("languages", languages));
    }

    public static void sendAdminClaimDeleted(CommandSender admin, String playerName, int refund) {
        // The admin lines below are fixed text rather than message keys, so they stay the same
        // whatever message set the manager has loaded.
        if (!getPlugin().getConfigManager().showAdminActionsNotification()) {
            return;
        }
        // The player name is joined in before parsing, so any ampersand codes inside the name are
        // parsed too.
        sendCustom(admin, "&a&l[Admin] &7Deleted claim of &f" + playerName);
        sendCustom(admin, "&7Refunded &e" + refund + " &7claim blocks.");
    }

    public static void sendAdminAllClaimsDeleted(CommandSender admin, String playerName, int count, int totalRefund) {
        if (!getPlugin().getConfigManager().showAdminActionsNotification()) {
            return;
        }
        // The count of claims goes on the first line and the summed refund on the second.
        sendCustom(admin, "&a&l[Admin] &7Deleted &c" + count + " &7claims of &f" + playerName);
        sendCustom(admin, "&7Refunded &e" + totalRefund + " &7claim blocks.");
    }
}
