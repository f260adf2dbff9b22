// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/** Flies by its velocity each tick and hits the first living entity it comes within reach of; an arrow also damages it. */
public class ProjectileImpl extends BaseEntity implements Projectile {
    private static final int LIFETIME = 200;
    private ProjectileSource shooter;

    ProjectileImpl(EntityType type, Location location) { super(UUID.randomUUID(), type, location); }

    @Override public ProjectileSource getShooter() { return shooter; }

    @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }


    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vector velocity = getVelocity();
        Location from = getLocation();
        double length = velocity.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.5));
        for (int i = 1; i <= steps; i++) {
            Location at = from.clone().add(velocity.clone().multiply((double) i / steps));
            for (Entity entity : getWorld().getNearbyEntities(at, 1, 3, 1)) {
                if (entity instanceof LivingEntity living && entity != shooter && !living.isDead()
                        && at.getY() >= living.getLocation().getY() - 0.25 && at.getY() <= living.getLocation().getY() + living.getHeight()) {
                    teleport(at);
                    Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, living, null));
                    // The arrow is the damager (2 a block a tick of speed); one a hit handler removed (a skill's) deals none.
                    if (this instanceof Arrow && !isRemoved()) living.damage(2 * length, this);
                    remove();
                    return;
                }
            }
        }
        teleport(from.add(velocity));
        if (hasGravity()) setVelocity(velocity.setY(velocity.getY() - 0.05));
        if (getTicksLived() >= LIFETIME) remove();
    }

    /** A thrown snowball. */
    static final class SnowballImpl extends ProjectileImpl implements Snowball {
        SnowballImpl(EntityType type, Location location) { super(type, location); }
    }

    /** A shot arrow. */
    static final class ArrowImpl extends ProjectileImpl implements Arrow {
        ArrowImpl(EntityType type, Location location) { super(type, location); }
    }
}
