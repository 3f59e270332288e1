// Stand-in server: a simple entity (mob, animal) with a location and health; no AI.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements Entity, ProjectileSource {
    protected final StandInServer server;
    private final EntityType type;
    private final UUID uuid;
    private final String name;
    private final int number;
    protected Location location;
    private double health = 20.0;

    StandInEntity(StandInServer server, EntityType type, UUID uuid, String name, Location location, int number) {
        this.server = server;
        this.type = type;
        this.uuid = uuid;
        this.name = name;
        this.location = location.clone();
        this.number = number;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The number the console names this entity by (#n); 0 for players. */
    public int getNumber() {
        return number;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        this.location = target.clone();
        return true;
    }

    public double getHealth() {
        return health;
    }

    void damage(double amount) {
        // Health only falls to 0 and stays there; nothing dies or is removed and no death event
        // fires, unlike the game, where zero health kills the entity.
        health = Math.max(0, health - amount);
    }
}
