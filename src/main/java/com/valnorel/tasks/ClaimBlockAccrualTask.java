/*
 * Runs on the Bukkit scheduler and asks the player data manager to accrue claim blocks for every
 * player online at that moment.
 */
package com.valnorel.tasks;

import com.valnorel.ValnoRel;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ClaimBlockAccrualTask extends BukkitRunnable {

    private final ValnoRel plugin;

    public ClaimBlockAccrualTask(ValnoRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The per-player try keeps one failing player from stopping accrual for the rest. The
            // failure is logged as a warning.
            try {
                plugin.getPlayerDataManager().accrueClaimBlocks(player);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to accrue claim blocks for "
                        + player.getName() + ": " + e.getMessage());
            }
        }
    }
}
