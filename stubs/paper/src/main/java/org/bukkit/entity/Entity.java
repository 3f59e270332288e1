// Stand-in for the Paper API: anything in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    String getName();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);
}
