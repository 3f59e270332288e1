// Stand-in for PlaceholderAPI's PlaceholderExpansion: only what ValnoRel calls or overrides.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * A set of placeholders under one identifier: {@code %identifier_params%} is answered by
 * {@link #onRequest(OfflinePlayer, String)} once the expansion is registered.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value of one placeholder, or null when the params name none of this expansion's. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Records this expansion under its identifier; false when it cannot register. */
    public boolean register() {
        if (!canRegister() || getIdentifier() == null) return false;
        PlaceholderAPI.registerExpansion(this);
        return true;
    }
}
