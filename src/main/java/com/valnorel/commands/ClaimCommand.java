/*
 * Handles the player-only claim command and its tab completion. onCommand lowercases the first
 * argument and dispatches to one handler per subcommand. Most handlers look up the claim at the
 * player's current location through the claim manager, check ownership or manage rights, and then
 * act through the trust, player-data or claim managers before reporting the outcome with
 * MessageUtil. With no arguments the player gets the instructions for whichever claim mode the
 * config selects.
 */
package com.valnorel.commands;

import com.valnorel.ValnoRel;
import com.valnorel.config.ClaimMode;
import com.valnorel.gui.ClaimListGUI;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so one instance answers the command and its
 * completions.
 */
public class ClaimCommand implements CommandExecutor, TabCompleter {
    
    private final ValnoRel plugin;
    
    public ClaimCommand(ValnoRel plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand works from the sender's location or opens a per-player view, so console
        // and other non-player senders are refused before any parsing.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }
        
        if (args.length == 0) {
            // Get and send mode-specific instructions
            ClaimMode mode = plugin.getConfigManager().getClaimMode();
            if (mode == ClaimMode.CHUNK) {
                MessageUtil.sendChunkModeInstructions(player);
            } else {
                MessageUtil.sendFreeModeInstructions(player);
            }
            return true;
        }
        
        // Lowercasing here means "TRUST" and "Trust" reach the same case; the switch labels are
        // all lowercase.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "trust" -> handleTrust(player, args);
            case "untrust" -> handleUntrust(player, args);
            case "info" -> handleInfo(player);
            case "list" -> handleList(player);
            case "auto" -> handleAuto(player);
            case "delete", "remove" -> handleDelete(player);
            case "notifications", "notify", "notif" -> handleNotifications(player);
            default -> MessageUtil.sendError(player, "Unknown subcommand. Use: trust, untrust, info, list, auto, delete, notifications");
        }
        
        // Always returns true, including for unknown subcommands, so Bukkit never prints the
        // command's usage text on top of the error sent above.
        return true;
    }
    
    private void handleTrust(Player player, String[] args) {
        // Both a target name and a level are required, e.g. "/claim trust Alex BUILD" gives args
        // of length 3.
        if (args.length < 3) {
            MessageUtil.sendError(player, "Usage: /claim trust <player> <level>");
            MessageUtil.sendInfo(player, "Levels: ACCESS, CONTAINER, BUILD, MANAGER");
            return;
        }
        
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());
        if (claim == null) {
            MessageUtil.sendNotInClaim(player);
            return;
        }
        
        // Checks manage rights at the player's location rather than plain ownership, so whoever
        // passes canManage there can grant trust, not only the owner.
        if (!plugin.getTrustManager().canManage(player, player.getLocation())) {
            MessageUtil.sendNotYourClaim(player);
            return;
        }
        
        // Resolves the typed name to an OfflinePlayer whose UUID is stored as the trust key; the
        // reply echoes the name exactly as typed.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);
        TrustLevel level = TrustLevel.fromString(args[2]);
        
        // fromString returns null for text it does not recognise; that is rejected here before any
        // trust change is attempted.
        if (level == null) {
            MessageUtil.sendError(player, "Invalid trust level! Use: ACCESS, CONTAINER, BUILD, MANAGER");
            return;
        }
        
        boolean success = plugin.getTrustManager().addTrust(player, claim, targetPlayer.getUniqueId(), level);
        if (success) {
            MessageUtil.sendTrustAdded(player, args[1], level.name());
        } else {
            MessageUtil.sendError(player, "Failed to add trust!");
        }
    }
    
    private void handleUntrust(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(player, "Usage: /claim untrust <player>");
            return;
        }
        
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());
        if (claim == null) {
            MessageUtil.sendNotInClaim(player);
            return;
        }
        
        // Uses the same manage check as handleTrust, so whoever can grant trust can also revoke
        // it.
        if (!plugin.getTrustManager().canManage(player, player.getLocation())) {
            MessageUtil.sendNotYourClaim(player);
            return;
        }
        
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);
        boolean success = plugin.getTrustManager().removeTrust(player, claim, targetPlayer.getUniqueId());
        
        if (success) {
            MessageUtil.sendTrustRemoved(player, args[1]);
        } else {
            MessageUtil.sendError(player, "Failed to remove trust!");
        }
    }
    
    private void handleInfo(Player player) {
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());
        if (claim == null) {
            MessageUtil.sendNotInClaim(player);
            return;
        }
        
        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.getOwnerUUID());
        // getName can be null for a UUID this server has no name for, so "Unknown" is shown
        // instead.
        String ownerName = owner.getName() != null ? owner.getName() : "Unknown";
        
        MessageUtil.sendClaimInfo(player, ownerName, claim.getArea(), claim.getTrustedPlayers().size());
    }
    
    private void handleList(Player player) {
        // Open the claim list GUI
        new ClaimListGUI(plugin, player).open();
    }
    
    private void handleAuto(Player player) {
        if (plugin.getConfigManager().getClaimMode() != ClaimMode.CHUNK) {
            MessageUtil.sendError(player, "Auto-claim only works in CHUNK mode!");
            return;
        }
        
        MessageUtil.sendInfo(player, "Auto-claim is not yet implemented in this version.");
    }
    
    private void handleDelete(Player player) {
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());
        if (claim == null) {
            MessageUtil.sendNotInClaim(player);
            return;
        }
        
        // Deleting requires the exact owner UUID, which is stricter than the manage check used for
        // trust changes.
        if (!claim.getOwnerUUID().equals(player.getUniqueId())) {
            MessageUtil.sendNotYourClaim(player);
            return;
        }
        
        // The refund equals the claim's area, e.g. a claim of area 100 returns 100 claim blocks to
        // the owner.
        int refund = claim.getArea();
        // The blocks are credited before the claim is removed, while the claim object is still at
        // hand for its area and id.
        plugin.getPlayerDataManager().addClaimBlocks(player.getUniqueId(), refund);
        plugin.getClaimManager().deleteClaim(claim.getId());
        
        MessageUtil.sendSuccess(player, "Claim deleted! Refunded " + refund + " claim blocks.");
    }
    
    private void handleNotifications(Player player) {
        // Open territory notification settings GUI
        plugin.getTerritoryNotificationGUI().open(player);
    }

    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers only the primary subcommand names; aliases such as "remove" or "notif" still work
        // but are not suggested. Matching is by lowercase prefix, so "TR" completes to "trust".
        if (args.length == 1) {
            return Arrays.asList("trust", "untrust", "info", "list", "auto", "delete", "notifications").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    
                    .collect(Collectors.toList());
        }
        
        if (args.length == 2 && (args[0].equalsIgnoreCase("trust") || args[0].equalsIgnoreCase("untrust"))) {
            // A null list tells Bukkit to fall back to its default completion of online player
            // names.
            return null; // Return null to show online players
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("trust")) {
            // Level completion compares against the uppercased input, so "bu" completes to
            // "BUILD".
            return Arrays.asList("ACCESS", "CONTAINER", "BUILD", "MANAGER").stream()
                    .filter(s -> s.startsWith(args[2].toUpperCase()))
                    .collect(Collectors.toList());
        }
        
        return new ArrayList<>();
    }
}
