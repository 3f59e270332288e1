// Stand-in server: a projectile that remembers who shot it.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public class StandInProjectile extends StandInEntity implements Projectile {
    /**
     * Fixed at construction; Paper's projectiles also allow setShooter.
     */
    private final ProjectileSource shooter;

    StandInProjectile(StandInServer server, EntityType type, Location location, ProjectileSource shooter, int number) {
        super(server, type, UUID.randomUUID(), type.name(), location, number);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
