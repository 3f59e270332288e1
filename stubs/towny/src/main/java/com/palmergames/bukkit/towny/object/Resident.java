// Stand-in for Towny's Resident: only what ValnoRel calls.
package com.palmergames.bukkit.towny.object;

import java.util.UUID;

/** A player known to Towny, by name and UUID. */
public class Resident {

    private final String name;
    private final UUID uuid;

    public Resident(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
