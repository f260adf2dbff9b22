// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.UUID;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;

/** A mob with a target; the stand-in has no AI, so it only walks where its pathfinder is sent. */
public class MobImpl extends LivingImpl implements Mob {
    private LivingEntity target;

    MobImpl(EntityType type, Location location) { super(UUID.randomUUID(), type, location); }

    @Override public LivingEntity getTarget() { return target; }

    @Override public void setTarget(LivingEntity target) { this.target = target; }

    /** Arrives at once: the stand-in worlds have no terrain to walk around. */
    @Override public Pathfinder getPathfinder() { return (location, speed) -> teleport(location); }

    /** A hostile mob. */
    static final class MonsterImpl extends MobImpl implements Monster {
        MonsterImpl(EntityType type, Location location) { super(type, location); }
    }

    /** A mob that may be a baby. */
    static class AgeableImpl extends MobImpl implements Ageable {
        private boolean baby;

        AgeableImpl(EntityType type, Location location) { super(type, location); }

        @Override public void setBaby() { baby = true; }

        @Override public double getHeight() { return baby ? 0.9 : super.getHeight(); }
    }

    /** A mob a player may own. */
    static final class TameableImpl extends AgeableImpl implements Tameable {
        private boolean tamed;
        private AnimalTamer owner;

        TameableImpl(EntityType type, Location location) { super(type, location); }

        @Override public void setTamed(boolean tamed) { this.tamed = tamed; if (!tamed) owner = null; }

        @Override public void setOwner(AnimalTamer owner) { this.owner = owner; tamed = owner != null; }
    }
}
