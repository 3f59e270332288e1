package com.valnorel.managers;

import com.valnorel.ValnoRel;
import com.valnorel.gui.ClaimDetailGUI;
import com.valnorel.models.Claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tracks players who are in the process of renaming a claim via chat.
 * When a rename starts, the inventory is closed and the player's
 * chat input is used as the new claim name.
 */
public class ClaimRenameManager {
    private final ValnoRel plugin;
    /**
     * One session per player: calling startRename again replaces the earlier pending rename.
     */
    private final Map<UUID, PendingRename> pendingRenames = new HashMap<>();

    public ClaimRenameManager(ValnoRel plugin) {
        this.plugin = plugin;
    }

    /**
     * Start a pending rename session for a player.
     */
    public void startRename(Player player, Claim claim, int claimNumber, int returnPage) {
        pendingRenames.put(player.getUniqueId(), new PendingRename(claim, claimNumber, returnPage));
        player.closeInventory();
        player.sendMessage("");
        player.sendMessage("§6§l━━━━━ Rename Claim ━━━━━");
        player.sendMessage("§7Type the new name for your claim in chat.");
        player.sendMessage("§7Max §e32 §7characters.");
        player.sendMessage("");
        player.sendMessage("§7Type §ccancel §7to abort.");
        player.sendMessage("§7Type §eclear §7to remove the current name.");
        player.sendMessage("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        player.sendMessage("");
    }

    /**
     * Check if a player is in a pending rename session.
     */
    public boolean isPendingRename(Player player) {
        return pendingRenames.containsKey(player.getUniqueId());
    }

    /**
     * Process the player's chat input for renaming.
     * @return true if the chat message was consumed (should be cancelled)
     */
    public boolean processRename(Player player, String input) {
        // The session is removed up front, so every path ends it. Only the retryable validation
        // failures put it back.
        PendingRename pending = pendingRenames.remove(player.getUniqueId());
        if (pending == null) return false;

        Claim claim = pending.claim;

        // Verify claim still exists
        if (plugin.getClaimManager().getClaim(claim.getId()) == null) {
            player.sendMessage("§c§l[Claims] §cThis claim no longer exists!");
            return true;
        }

        // Keywords are matched case-insensitively against the untrimmed input.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage("§e§l[Claims] §7Rename cancelled.");
            reopenDetailGUI(player, pending);
            return true;
        }

        if (input.equalsIgnoreCase("clear")) {
            claim.clearName();
            player.sendMessage("§a§l[Claims] §7Claim name cleared.");
            plugin.getClaimManager().saveClaims();
            reopenDetailGUI(player, pending);
            return true;
        }

        // Validate name
        String newName = input.trim();
        // Whitespace-only input becomes empty after trimming.
        if (newName.isEmpty()) {
            player.sendMessage("§c§l[Claims] §cName cannot be empty! Type §ecancel §cto abort.");
            pendingRenames.put(player.getUniqueId(), pending); // Re-add
            return true;
        }

        // Truncation happens before validation. For example, a 40-character name keeps its first
        // 32 characters, and the cut may leave a trailing space.
        if (newName.length() > 32) {
            newName = newName.substring(0, 32);
            player.sendMessage("§e§l[Claims] §7Name truncated to 32 characters.");
        }

        // Only allow alphanumeric, spaces, underscores, dashes, apostrophes
        if (!newName.matches("^[a-zA-Z0-9 _\\-']+$")) {
            player.sendMessage("§c§l[Claims] §cInvalid characters! Use only letters, numbers, spaces, and - _ '");
            pendingRenames.put(player.getUniqueId(), pending); // Re-add
            return true;
        }

        // Check if the player already has a claim with this name
        Claim existing = plugin.getClaimManager().getClaimByName(player.getUniqueId(), newName);
        // The claim being renamed is excluded, so changing only the letter case of its own name is
        // allowed.
        if (existing != null && !existing.getId().equals(claim.getId())) {
            player.sendMessage("§c§l[Claims] §cYou already have a claim with that name!");
            pendingRenames.put(player.getUniqueId(), pending); // Re-add
            return true;
        }

        // Set the name
        claim.setName(newName);
        player.sendMessage("§a§l[Claims] §7Claim renamed to: §f" + newName);
        // Rewrites the whole claims file on every rename.
        plugin.getClaimManager().saveClaims();
        reopenDetailGUI(player, pending);
        return true;
    }

    /**
     * Cancel a pending rename.
     */
    public void cancelPending(Player player) {
        pendingRenames.remove(player.getUniqueId());
    }

    private void reopenDetailGUI(Player player, PendingRename pending) {
        // Runs through the scheduler 5 ticks later, about a quarter second at 20 ticks per second.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            new ClaimDetailGUI(plugin, player, pending.claim, pending.claimNumber, pending.returnPage).open();
        }, 5L);
    }

    /**
     * Holds the claim and GUI position needed to reopen the detail view afterwards.
     */
    private static class PendingRename {
        final Claim claim;
        final int claimNumber;
        final int returnPage;

        PendingRename(Claim claim, int claimNumber, int returnPage) {
            this.claim = claim;
            this.claimNumber = claimNumber;
            this.returnPage = returnPage;
        }
    }
}
