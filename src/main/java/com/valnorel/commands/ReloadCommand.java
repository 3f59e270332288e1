/*
 * Runs the /ulc admin command. onCommand picks a handler from the first argument, ignoring case,
 * and each handler checks its own permission and argument count before it does anything.
 * onTabComplete follows the same argument layout to offer suggestions. Admin paths look up the
 * target with resolvePlayer, then read and write claim-block totals through the player data
 * manager and claims through the claim manager, saving after each change. Deleting claims gives
 * the owner back each claim's area as claim blocks. The migrate branch drops its first argument
 * and passes the rest to a MigrateCommand that the constructor builds once.
 */
package com.valnorel.commands;

import com.valnorel.ValnoRel;
import com.valnorel.gui.AdminGUI;
import com.valnorel.gui.AdminPlayerGUI;
import com.valnorel.managers.PlayerDataManager;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /ulc command - Main admin command with multiple sub-commands
 *
 * Sub-commands:
 *   reload              - Reload config & messages
 *   language <code>     - Switch language
 *   admin               - Open admin GUI
 *   admin <player>      - Open player-specific admin GUI
 *   admin <player> claimblocks <set|add|remove|reset|get> [amount]
 *   admin <player> claims <list|delete>
 *   deleteclaim <player> [claim#] - Delete claim(s) by a player
 *   migrate <all|preview|status|reset|player <name>> - Delegated to MigrateCommand
 */
public class ReloadCommand implements CommandExecutor, TabCompleter {

    private final ValnoRel plugin;
    /**
     * Built once in the constructor, so every /ulc migrate call goes to the same MigrateCommand
     * instance.
     */
    private final MigrateCommand migrateCommand;

    public ReloadCommand(ValnoRel plugin) {
        this.plugin = plugin;
        this.migrateCommand = new MigrateCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendPluginInfo(sender);
            return true;
        }

        // The argument is lower-cased, so "RELOAD" and "reload" both match. "lang" falls through
        // to the language handler as an alias.
        switch (args[0].toLowerCase()) {
            case "reload":
                handleReload(sender);
                break;
            case "language":
            case "lang":
                handleLanguage(sender, args);
                break;
            case "admin":
                handleAdmin(sender, args);
                break;
            case "deleteclaim":
                handleDeleteClaim(sender, args);
                break;
            case "migrate":
                handleMigrate(sender, args);
                break;
            default:
                sender.sendMessage("§cUnknown sub-command §f" + args[0]
                    + "§c. Use §f/ulc §cfor help.");
                break;
        }

        return true;
    }

    // ================================================================
    //  /ulc  (no args) - Plugin info + available sub-commands
    // ================================================================

    private void sendPluginInfo(CommandSender sender) {
        // No permission check is done here, so any sender, console included, can see the version
        // and the list of sub-commands.
        sender.sendMessage("§6§lValnoRel §7v" + plugin.getVersion());
        sender.sendMessage("§8Available sub-commands:");
        sender.sendMessage("§e  /ulc reload §8- §7Reload config & messages");
        sender.sendMessage("§e  /ulc language <code> §8- §7Switch language");
        sender.sendMessage("§e  /ulc admin §8- §7Open admin GUI");
        sender.sendMessage("§e  /ulc admin <player> §8- §7Open player admin GUI");
        sender.sendMessage("§e  /ulc admin <player> claimblocks <set|add|remove|reset|get> [n]");
        sender.sendMessage("§e  /ulc admin <player> claims <list|delete>");
        sender.sendMessage("§e  /ulc deleteclaim <player> [#]");
        sender.sendMessage("§e  /ulc migrate <all|preview|status|reset|player <name>>");
    }

    // ================================================================
    //  /ulc reload
    // ================================================================

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("valnorel.reload")) {
            sender.sendMessage("§cYou don't have permission to do that!");
            return;
        }
        // The success message is sent only after reloadPlugin returns, so an exception during the
        // reload skips it.
        plugin.reloadPlugin();
        sender.sendMessage("§a§l[ULC] §7Configuration reloaded successfully!");
    }

    // ================================================================
    //  /ulc language <code>
    // ================================================================

    private void handleLanguage(CommandSender sender, String[] args) {
        if (!sender.hasPermission("valnorel.language")) {
            sender.sendMessage("§cYou don't have permission to do that!");
            return;
        }

        // With no code given, the sender is shown the supported languages so they can retry with a
        // valid one.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ulc language <code>");
            sender.sendMessage("§7Available: §f"
                + String.join(", ", plugin.getMessageManager().getSupportedLanguages()));
            return;
        }

        // The code is lower-cased before it is passed to loadLanguage, so "EN" and "en" request
        // the same language. A false result prints the supported list again.
        String lang = args[1].toLowerCase();
        boolean success = plugin.getMessageManager().loadLanguage(lang);
        if (success) {
            sender.sendMessage("§aLanguage changed to: §e" + lang);
        } else {
            sender.sendMessage("§cLanguage '§f" + lang + "§c' not found or not supported!");
            sender.sendMessage("§7Available: §f"
                + String.join(", ", plugin.getMessageManager().getSupportedLanguages()));
        }
    }

    // ================================================================
    //  /ulc admin  (main dispatcher)
    // ================================================================

    private void handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("valnorel.admin")) {
            sender.sendMessage("§cYou don't have permission to do that!");
            return;
        }

        // /ulc admin  →  main admin GUI (players only)
        if (args.length == 1) {
            // A console sender gets the requirePlayer warning. The cast to Player inside the
            // lambda runs only after requirePlayer has confirmed the sender is a Player.
            requirePlayer(sender, () -> openMainAdminGUI((Player) sender));
            return;
        }

        // Resolve target player
        String targetName = args[1];
        // resolvePlayer has already told the sender when the name is unknown, so a null result
        // just returns without a second message.
        OfflinePlayer target = resolvePlayer(sender, targetName);
        if (target == null) return;

        UUID targetUUID = target.getUniqueId();

        // /ulc admin <player>  →  player admin GUI (players only)
        if (args.length == 2) {
            // Same player-only guard as the bare admin case. The GUI is built from the sending
            // admin and the target's UUID.
            requirePlayer(sender, () -> {
                new AdminPlayerGUI(plugin, (Player) sender, targetUUID).open();
            });
            return;
        }

        // The section follows the player name. "cb" is an alias for claimblocks. Both section
        // handlers also check valnorel.admin.player on top of the valnorel.admin check above.
        String section = args[2].toLowerCase();

        switch (section) {
            case "claimblocks":
            case "cb":
                handleAdminClaimBlocks(sender, target, targetUUID, args);
                break;
            case "claims":
                handleAdminClaims(sender, target, targetUUID, args);
                break;
            default:
                sender.sendMessage("§cUnknown section '§f" + section
                    + "§c'. Use: §fclaimblocks§c, §fclaims");
                break;
        }
    }

    // ================================================================
    //  /ulc admin→ open main admin GUI
    // ================================================================

    private void openMainAdminGUI(Player admin) {
        // The GUI needs this permission on top of valnorel.admin, which handleAdmin
        // already checked.
        if (!admin.hasPermission("valnorel.admin.gui")) {
            admin.sendMessage("§cYou don't have permission to open the admin GUI!");
            return;
        }
        new AdminGUI(plugin, admin).open();
        admin.sendMessage("§a§l[Admin] §7Opened admin panel.");
    }

    // ================================================================
    //  /ulc admin <player> claimblocks <set|add|remove|reset|get>
    // ================================================================

    private void handleAdminClaimBlocks(CommandSender sender, OfflinePlayer target, UUID targetUUID, String[] args) {
        // This is a second permission layer: the sender needs valnorel.admin to get here and
        // valnorel.admin.player to change totals.
        if (!sender.hasPermission("valnorel.admin.player")) {
            sender.sendMessage("§cYou don't have permission to edit player data!");
            return;
        }

        if (args.length < 4) {
            sender.sendMessage("§cUsage: /ulc admin §f<player> §cclaimblocks §f<set|add|remove|reset|get> [amount]");
            return;
        }

        String action = args[3].toLowerCase();
        PlayerDataManager pdm = plugin.getPlayerDataManager();
        // Loaded once and used by get, set, remove and reset. The add branch goes through
        // pdm.addClaimBlocks instead and then reads the total back.
        PlayerData data = pdm.getPlayerData(targetUUID);
        String pName = displayName(target);

        switch (action) {
            case "get":
            case "check":
            case "info": {
                int total = data.getClaimBlocks();
                // Count used blocks
                int used = plugin.getClaimManager().getTotalClaimedBlocks(targetUUID);
                int avail = total;
                sender.sendMessage("§6§l[Admin] §7Claim blocks for §f" + pName + "§7:");
                sender.sendMessage("§7  Total Assigned: §b" + total);
                sender.sendMessage("§7  Used:           §c" + used);
                sender.sendMessage("§7  Available:      §a" + avail);
                sender.sendMessage("§7  Claims owned:   §e"
                    + plugin.getClaimManager().getClaimsByOwner(targetUUID).size());
                break;
            }
            case "set": {
                if (args.length < 5) {
                    sender.sendMessage("§cUsage: /ulc admin §f<player> §cclaimblocks set §f<amount>");
                    return;
                }
                // parseNonNegativeInt has already messaged the sender and returned -1 on bad
                // input, so any negative value means stop here. Zero is accepted, so "set 0"
                // stores 0.
                int amount = parseNonNegativeInt(sender, args[4]);
                if (amount < 0) return;

                // The old value is captured before the write, so the reply and the log show both
                // values, e.g. 300 → 1000.
                int old = data.getClaimBlocks();
                data.setClaimBlocks(amount);
                // Saved right after each change, so the new total is persisted before the sender
                // is told.
                pdm.savePlayerData(targetUUID);
                sender.sendMessage("§a§l[Admin] §7Set §f" + pName + "§7's claim blocks: §c" + old
                    + " §7→ §b" + amount);
                logAdmin(sender, "set claimblocks of " + pName + " from " + old + " to " + amount);
                // Reaches the target only if they are online; offline targets get no message.
                notifyTarget(targetUUID, "§e§l[Admin] §7Your claim blocks were set to §b"
                    + amount + " §7by an admin.");
                break;
            }
            case "add": {
                if (args.length < 5) {
                    sender.sendMessage("§cUsage: /ulc admin §f<player> §cclaimblocks add §f<amount>");
                    return;
                }
                int amount = parseNonNegativeInt(sender, args[4]);
                if (amount < 0) return;

                // The addition is left to the manager, and the total is re-read afterwards so the
                // reply shows the stored figure rather than a local sum.
                pdm.addClaimBlocks(targetUUID, amount);
                int newTotal = pdm.getPlayerData(targetUUID).getClaimBlocks();
                pdm.savePlayerData(targetUUID);
                sender.sendMessage("§a§l[Admin] §7Added §b+" + amount
                    + " §7claim blocks to §f" + pName + "§7. New total: §b" + newTotal);
                logAdmin(sender, "added " + amount + " claimblocks to " + pName);
                notifyTarget(targetUUID, "§a§l[Admin] §7An admin gave you §b+" + amount
                    + " §7claim blocks. Total: §b" + newTotal);
                break;
            }
            case "remove":
            case "subtract": {
                if (args.length < 5) {
                    sender.sendMessage("§cUsage: /ulc admin §f<player> §cclaimblocks remove §f<amount>");
                    return;
                }
                int amount = parseNonNegativeInt(sender, args[4]);
                if (amount < 0) return;

                int old = data.getClaimBlocks();
                // Clamped at zero: with 300 blocks, "remove 500" gives max(0, -200) = 0 instead of
                // a negative total.
                int newTotal = Math.max(0, old - amount);
                data.setClaimBlocks(newTotal);
                pdm.savePlayerData(targetUUID);
                sender.sendMessage("§c§l[Admin] §7Removed §c-" + amount
                    + " §7claim blocks from §f" + pName + "§7. New total: §b" + newTotal);
                logAdmin(sender, "removed " + amount + " claimblocks from " + pName);
                notifyTarget(targetUUID, "§c§l[Admin] §7An admin removed §c-" + amount
                    + " §7claim blocks. Total: §b" + newTotal);
                break;
            }
            case "reset": {
                // reset takes no amount argument. The default is read from the config when the
                // command runs, so a reload that changes the starting value affects later resets.
                int def = plugin.getConfigManager().getStartingClaimBlocks();
                int old = data.getClaimBlocks();
                data.setClaimBlocks(def);
                pdm.savePlayerData(targetUUID);
                sender.sendMessage("§a§l[Admin] §7Reset §f" + pName + "§7's claim blocks: §c" + old
                    + " §7→ §b" + def + " §7(default)");
                logAdmin(sender, "reset claimblocks of " + pName + " to default (" + def + ")");
                notifyTarget(targetUUID, "§e§l[Admin] §7Your claim blocks were reset to the default: §b"
                    + def + "§7.");
                break;
            }
            default:
                sender.sendMessage("§cUnknown action '§f" + action
                    + "§c'. Use: §fset§c, §fadd§c, §fremove§c, §freset§c, §fget");
                break;
        }
    }

    // ================================================================
    //  /ulc admin <player> claims <list|delete>
    // ================================================================

    private void handleAdminClaims(CommandSender sender, OfflinePlayer target, UUID targetUUID, String[] args) {
        if (!sender.hasPermission("valnorel.admin.player")) {
            sender.sendMessage("§cYou don't have permission to manage player claims!");
            return;
        }

        if (args.length < 4) {
            sender.sendMessage("§cUsage: /ulc admin §f<player> §cclaims §f<list|delete>");
            return;
        }

        String action = args[3].toLowerCase();
        String pName = displayName(target);

        switch (action) {
            case "list": {
                // The numbering shown (i + 1) is the same 1-based index that /ulc deleteclaim
                // <player> <#> accepts, because both read getClaimsByOwner.
                List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                sender.sendMessage("§6§l[Admin] §7Claims of §f" + pName + " §7("
                    + claims.size() + " total):");
                if (claims.isEmpty()) {
                    sender.sendMessage("§7  No claims found.");
                } else {
                    for (int i = 0; i < claims.size(); i++) {
                        Claim c = claims.get(i);
                        sender.sendMessage("§7  " + (i + 1) + ". §f" + c.getWorldName()
                            + " §8| §7Area: §b" + c.getArea()
                            + " §8| §7Name: §f" + c.getDisplayName());
                    }
                }
                break;
            }
            case "delete":
            case "deleteall": {
                // "deleteall" is an alias for delete. An empty list returns early, so no zero
                // refund is applied and nothing is saved.
                List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                if (claims.isEmpty()) {
                    sender.sendMessage("§c§l[Admin] §f" + pName + " §7has no claims!");
                    return;
                }
                int totalRefund = 0;
                // Loops over a copy, so deleting claims cannot break the iteration even if
                // getClaimsByOwner returned a live view of the stored claims.
                for (Claim c : new ArrayList<>(claims)) {
                    // The area is read before the claim is deleted. For example, claims of 100 and
                    // 250 blocks give a refund of 350.
                    totalRefund += c.getArea();
                    plugin.getClaimManager().deleteClaim(c.getId());
                }
                // The refund is applied once after the loop, and the claims are then saved once,
                // instead of once per claim.
                plugin.getPlayerDataManager().addClaimBlocks(targetUUID, totalRefund);
                plugin.getClaimManager().saveClaims();
                sender.sendMessage("§a§l[Admin] §7Deleted §c" + claims.size()
                    + " §7claims of §f" + pName + "§7. Refunded §e" + totalRefund + " §7blocks.");
                logAdmin(sender, "deleted all claims of " + pName);
                notifyTarget(targetUUID, "§c§l[Admin] §7An admin deleted all your claims.");
                break;
            }
            default:
                sender.sendMessage("§cUnknown action '§f" + action
                    + "§c'. Use: §flist§c, §fdelete");
                break;
        }
    }

    // ================================================================
    //  /ulc deleteclaim <player> [#]
    // ================================================================

    private void handleDeleteClaim(CommandSender sender, String[] args) {
        // Uses its own node, valnorel.admin.delete, which is separate from valnorel.admin. A
        // sender can therefore delete claims without the admin GUI permissions.
        if (!sender.hasPermission("valnorel.admin.delete")) {
            sender.sendMessage("§cYou don't have permission to do that!");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ulc deleteclaim <player> [#]");
            return;
        }

        OfflinePlayer target = resolvePlayer(sender, args[1]);
        if (target == null) return;

        UUID targetUUID = target.getUniqueId();
        String pName = displayName(target);

        List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
        if (claims.isEmpty()) {
            sender.sendMessage("§c" + pName + " §7has no claims!");
            return;
        }

        // /ulc deleteclaim <player>  →  delete all
        if (args.length == 2) {
            int totalRefund = 0;
            for (Claim c : new ArrayList<>(claims)) {
                totalRefund += c.getArea();
                plugin.getClaimManager().deleteClaim(c.getId());
            }
            plugin.getPlayerDataManager().addClaimBlocks(targetUUID, totalRefund);
            plugin.getClaimManager().saveClaims();
            sender.sendMessage("§a§l[Admin] §7Deleted §c" + claims.size()
                + " §7claims of §f" + pName);
            sender.sendMessage("§7Total refund: §e" + totalRefund + " §7claim blocks.");
            logAdmin(sender, "deleted all claims of " + pName);
            return;
        }

        // /ulc deleteclaim <player> <#>  →  delete one claim
        int number;
        try {
            // A value that is not an integer, or is too large for int, ends up here and is
            // reported as an invalid number.
            number = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid number: §f" + args[2]);
            return;
        }

        // Numbers are 1-based, as in the list output. With 3 claims, 1 to 3 are valid and 0 or 4
        // are rejected.
        if (number < 1 || number > claims.size()) {
            sender.sendMessage("§cInvalid claim number! §f" + pName
                + " §7has §f" + claims.size() + " §7claims.");
            return;
        }

        // Converts the 1-based number to the list index: #1 maps to get(0).
        Claim claim = claims.get(number - 1);
        int refund = claim.getArea();
        plugin.getClaimManager().deleteClaim(claim.getId());
        // Only the deleted claim's own area is refunded, e.g. deleting a 64-block claim adds 64.
        plugin.getPlayerDataManager().addClaimBlocks(targetUUID, refund);
        plugin.getClaimManager().saveClaims();
        sender.sendMessage("§a§l[Admin] §7Deleted claim §f#" + number + " §7of §f"
            + pName + "§7. Refunded §e" + refund + " §7blocks.");
        logAdmin(sender, "deleted claim #" + number + " of " + pName);
    }

    // ================================================================
    //  /ulc migrate
    // ================================================================

    private void handleMigrate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("valnorel.admin.migrate")) {
            sender.sendMessage("§cYou don't have permission to run migrations!");
            return;
        }

        // Shift args so MigrateCommand receives sub-args starting after "migrate"
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
        migrateCommand.handle(sender, subArgs);
    }

    // ================================================================
    //  Tab completion
    // ================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only holders of valnorel.admin get suggestions. Everyone else gets an empty list, which
        // shows nothing.
        if (!sender.hasPermission("valnorel.admin")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            return filterStart(args[0], "reload", "language", "admin", "deleteclaim", "migrate");
        }

        switch (args[0].toLowerCase()) {
            case "admin":
                if (args.length == 2) {
                    // Suggest online player names
                    return null; // default player-name tab-completion
                }
                if (args.length == 3) {
                    // Only the full section names are suggested, although "cb" is also accepted
                    // when typed.
                    return filterStart(args[2], "claimblocks", "claims");
                }
                if (args.length == 4) {
                    switch (args[2].toLowerCase()) {
                        case "claimblocks":
                        case "cb":
                            return filterStart(args[3], "set", "add", "remove", "reset", "get");
                        case "claims":
                            return filterStart(args[3], "list", "delete");
                    }
                }
                // Sample amounts are offered only for set, add and remove, because reset and get
                // take no amount.
                if (args.length == 5 && (args[2].equalsIgnoreCase("claimblocks") || args[2].equalsIgnoreCase("cb"))) {
                    String act = args[3].toLowerCase();
                    if (act.equals("set") || act.equals("add") || act.equals("remove")) {
                        return filterStart(args[4], "100", "500", "1000", "5000", "10000");
                    }
                }
                break;
            case "language":
            case "lang":
                if (args.length == 2) {
                    // Suggests the codes loadLanguage is expected to accept, filtered by what has
                    // been typed so far.
                    return filterStart(args[1], plugin.getMessageManager().getSupportedLanguages().toArray(new String[0]));
                }
                break;
            case "deleteclaim":
                if (args.length == 2) {
                    return null; // default player-name
                }
                break;
            case "migrate":
                if (args.length == 2) {
                    return filterStart(args[1], "all", "preview", "status", "reset", "player");
                }
                // The name is suggested only after "player", matching the "migrate player <name>"
                // form.
                if (args.length == 3 && args[1].equalsIgnoreCase("player")) {
                    return null; // default player-name
                }
                break;
        }

        // An empty list, unlike null, stops Bukkit from falling back to suggesting player names.
        return new ArrayList<>();
    }

    // ================================================================
    //  Helpers
    // ================================================================

    /**
     * Resolve an OfflinePlayer by name (works for online and offline).
     * Returns null and messages sender if not found.
     */
    private OfflinePlayer resolvePlayer(CommandSender sender, String name) {
        // Try online first for exact name
        Player online = Bukkit.getPlayerExact(name);
        // An exact online match is tried first. It avoids the offline lookup and returns the live
        // Player.
        if (online != null) return online;

        // Try OfflinePlayer (works if they have played before)
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        // getOfflinePlayer(String) always returns an object, even for names that have never
        // joined. This check is what turns unknown names into a null result.
        if (offline.hasPlayedBefore() || offline.isOnline()) {
            return offline;
        }

        sender.sendMessage("§cPlayer not found: §f" + name);
        return null;
    }

    private int parseNonNegativeInt(CommandSender sender, String raw) {
        try {
            // Values above Integer.MAX_VALUE throw NumberFormatException and are reported as
            // invalid. Negative values return the -1 sentinel, which callers test with amount < 0.
            int v = Integer.parseInt(raw);
            if (v < 0) {
                sender.sendMessage("§cAmount cannot be negative!");
                return -1;
            }
            return v;
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid number: §f" + raw);
            return -1;
        }
    }

    private void notifyTarget(UUID uuid, String message) {
        // Returns null for offline players, so the message is simply dropped for them.
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) p.sendMessage(message);
    }

    private void logAdmin(CommandSender sender, String action) {
        // Writes to the plugin logger with the sender's name, e.g. "[ADMIN] CONSOLE added 500
        // claimblocks to ...".
        plugin.getLogger().info("[ADMIN] " + sender.getName() + " " + action);
    }

    private String displayName(OfflinePlayer player) {
        // getName can be null for an offline player the server has no name for. The UUID string is
        // used so messages and logs still identify the target.
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Execute action only for players; warn console users.
     */
    private void requirePlayer(CommandSender sender, Runnable action) {
        // Console and other non-player senders get a warning, and the action is never run.
        if (sender instanceof Player) {
            action.run();
        } else {
            sender.sendMessage("§cThis action requires a player sender. Use command-based alternatives instead.");
        }
    }

    /**
     * Returns options that start with the given prefix (case-insensitive).
     */
    private List<String> filterStart(String prefix, String... options) {
        // Matching ignores case, the order of the options is kept, and an empty prefix returns
        // every option.
        String lower = prefix.toLowerCase();
        return Arrays.stream(options)
            .filter(o -> o.toLowerCase().startsWith(lower))
            .collect(Collectors.toList());
    }

    private List<String> filterStart(String prefix, List<String> options) {
        return filterStart(prefix, options.toArray(new String[0]));
    }
}
