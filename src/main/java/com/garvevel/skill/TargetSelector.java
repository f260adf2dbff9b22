package com.garvevel.skill;

import com.garvevel.combat.SafeZoneService;
import com.garvevel.relationship.RelationshipManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Resolves a skill's {@link TargetMode} into the entities a cast affects.
 *
 * <p>Every mode but {@link TargetMode#SELF} leaves out the caster, dead or
 * removed entities, entities in another world and players standing in a safe
 * zone. When a skill has friendly fire off, anything the caster may not
 * attack according to the {@link RelationshipManager} (party and guild
 * mates, own summons and pets) is left out as well.
 */
public final class TargetSelector {

    private final SafeZoneService safeZones;
    /** Installed after construction; until then only the caster counts as friendly. */
    private RelationshipManager relationships;

    public TargetSelector(SafeZoneService safeZones) {
        this.safeZones = safeZones;
    }

    /** Installs the friend-or-foe rules used when friendly fire is off. */
    public void relationships(RelationshipManager relationships) {
        this.relationships = relationships;
    }

    /** The entities a cast in the given mode affects; never contains nulls. */
    public List<LivingEntity> select(LivingEntity caster, TargetMode mode, double range, double radius,
            double coneAngleDegrees, boolean friendlyFire) {
        return switch (mode) {
            case SELF -> List.of(caster);
            case TARGET -> {
                LivingEntity target = single(caster, range, friendlyFire);
                yield target == null ? List.of() : List.of(target);
            }
            case LOCATION -> around(caster, lookedAt(caster, range), radius, friendlyFire);
            case CONE -> cone(caster, range, coneAngleDegrees, friendlyFire);
            case AREA -> around(caster, caster.getLocation(), radius, friendlyFire);
            // Projectile targets are resolved on impact.
            case PROJECTILE -> List.of();
        };
    }

    /**
     * The point the caster looks at: the first block hit within {@code range},
     * or the point {@code range} blocks along its gaze when nothing is in the way.
     */
    public Location lookedAt(LivingEntity caster, double range) {
        Location eye = caster.getEyeLocation();
        if (range <= 0D) {
            return caster.getLocation();
        }
        return eye.clone().add(eye.getDirection().normalize().multiply(reach(eye, range)));
    }

    /** The valid entities within {@code radius} blocks of {@code center}. */
    public List<LivingEntity> around(LivingEntity caster, Location center, double radius, boolean friendlyFire) {
        List<LivingEntity> found = new ArrayList<>();
        World world = center == null ? null : center.getWorld();
        if (world == null || radius <= 0D) {
            return found;
        }
        double squared = radius * radius;
        for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof LivingEntity living && isValid(caster, living, friendlyFire)
                    && living.getLocation().distanceSquared(center) <= squared) {
                found.add(living);
            }
        }
        return found;
    }

    /** Whether {@code target} may be affected by a cast of {@code caster}. */
    public boolean isValid(LivingEntity caster, LivingEntity target, boolean friendlyFire) {
        if (target == null || target.isDead() || !target.isValid() || target.equals(caster)) {
            return false;
        }
        if (caster.getWorld() == null || !caster.getWorld().equals(target.getWorld())) {
            return false;
        }
        if (target instanceof Player && safeZones.isSafe(target.getLocation())) {
            return false;
        }
        return friendlyFire || relationships == null || relationships.canAttack(caster, target);
    }

    /**
     * The entity a {@link TargetMode#TARGET} cast hits. A mob caster keeps its
     * own target while that one is in range; otherwise the nearest valid
     * entity on the caster's line of sight, short of the first block, is taken.
     */
    private LivingEntity single(LivingEntity caster, double range, boolean friendlyFire) {
        if (range <= 0D) {
            return null;
        }
        if (!(caster instanceof Player) && caster instanceof Mob mob) {
            LivingEntity current = mob.getTarget();
            if (current != null && isValid(caster, current, friendlyFire)
                    && current.getLocation().distanceSquared(caster.getLocation()) <= range * range) {
                return current;
            }
        }

        Location eye = caster.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        double reach = reach(eye, range);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : caster.getNearbyEntities(range, range, range)) {
            if (!(entity instanceof LivingEntity living) || !isValid(caster, living, friendlyFire)) {
                continue;
            }
            Vector toCentre = centre(living).subtract(eye.toVector());
            // Distance along the gaze, then distance off it; the allowance grows with the body.
            double along = toCentre.dot(direction);
            if (along <= 0D || along > reach) {
                continue;
            }
            double offSquared = toCentre.lengthSquared() - along * along;
            double allowance = Math.max(0.6D, living.getHeight() / 2D);
            if (offSquared <= allowance * allowance && along < bestDistance) {
                best = living;
                bestDistance = along;
            }
        }
        return best;
    }

    /** The valid entities within {@code range} and half the cone angle of the caster's gaze. */
    private List<LivingEntity> cone(LivingEntity caster, double range, double angleDegrees, boolean friendlyFire) {
        List<LivingEntity> found = new ArrayList<>();
        if (range <= 0D) {
            return found;
        }
        Location eye = caster.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        double minimumCosine = Math.cos(Math.toRadians(Math.max(0D, Math.min(360D, angleDegrees)) / 2D));
        for (Entity entity : caster.getNearbyEntities(range, range, range)) {
            if (!(entity instanceof LivingEntity living) || !isValid(caster, living, friendlyFire)) {
                continue;
            }
            Vector toCentre = centre(living).subtract(eye.toVector());
            double distance = toCentre.length();
            if (distance > range) {
                continue;
            }
            // A target right at the eye is inside any cone.
            if (distance == 0D || toCentre.dot(direction) / distance >= minimumCosine) {
                found.add(living);
            }
        }
        return found;
    }

    /** How far the gaze from {@code eye} runs before a block stops it, at most {@code range}. */
    private double reach(Location eye, double range) {
        RayTraceResult hit = eye.getWorld() == null ? null : eye.getWorld().rayTraceBlocks(eye,
                eye.getDirection(), range, FluidCollisionMode.NEVER, true);
        return hit == null ? range : hit.getHitPosition().distance(eye.toVector());
    }

    private static Vector centre(LivingEntity entity) {
        return entity.getLocation().toVector().add(new Vector(0D, entity.getHeight() / 2D, 0D));
    }
}
