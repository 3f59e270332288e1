/*
 * Holds one player's claim block balance, last login time and accumulated playtime. The first
 * constructor is for a player with no saved data. The second restores saved values.
 */
package com.valnorel.models;

import java.util.UUID;

public class PlayerData {
    private final UUID playerUUID;
    private int claimBlocks;
    private long lastLogin;
    private long totalPlaytime;

    /**
     * New players start with their last login set to now and zero playtime.
     */
    public PlayerData(UUID playerUUID, int startingBlocks) {
        this.playerUUID = playerUUID;
        this.claimBlocks = startingBlocks;
        this.lastLogin = System.currentTimeMillis();
        this.totalPlaytime = 0;
    }

    public PlayerData(UUID playerUUID, int claimBlocks, long lastLogin, long totalPlaytime) {
        this.playerUUID = playerUUID;
        this.claimBlocks = claimBlocks;
        this.lastLogin = lastLogin;
        this.totalPlaytime = totalPlaytime;
    }

    /**
     * No bounds are checked, so a negative amount lowers the balance, possibly below zero.
     */
    public void addClaimBlocks(int amount) {
        this.claimBlocks += amount;
    }

    /**
     * Subtracts only when the balance covers the amount. For example, a balance of 100 with a
     * request of 150 returns false and stays 100, while a request of 100 leaves 0.
     */
    public boolean removeClaimBlocks(int amount) {
        if (claimBlocks >= amount) {
            claimBlocks -= amount;
            return true;
        }
        return false;
    }

    public boolean hasEnoughClaimBlocks(int amount) {
        return claimBlocks >= amount;
    }

    /**
     * The parameter is named in minutes. The value is added without conversion.
     */
    public void addPlaytime(long minutes) {
        this.totalPlaytime += minutes;
    }

    public void updateLastLogin() {
        this.lastLogin = System.currentTimeMillis();
    }

    // Getters and Setters
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public int getClaimBlocks() {
        return claimBlocks;
    }

    /**
     * Sets the balance directly with no range check, unlike removeClaimBlocks.
     */
    public void setClaimBlocks(int claimBlocks) {
        this.claimBlocks = claimBlocks;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public long getTotalPlaytime() {
        return totalPlaytime;
    }
}
