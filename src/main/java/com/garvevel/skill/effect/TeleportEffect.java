package com.garvevel.skill.effect;

import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import java.util.Locale;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Moves the caster while trying not to teleport into a wall.
 *
 * <p>{@link Mode#FORWARD} ray-traces rather than adding a fixed vector, so it stops
 * short of the block in its way. {@link Mode#TO_TARGET} and {@link Mode#BEHIND_TARGET}
 * need a target and do nothing without one; if the spot next to the target is
 * blocked, the caster lands on the target's position instead.
 */
public record TeleportEffect(TeleportEffect.Mode mode, String distanceFormula) implements SkillEffect {

    /** Which way to teleport. */
    public enum Mode {
        /** Along the caster's facing direction, stopping short of obstructions. */
        FORWARD,
        /** In front of the first target, facing it. */
        TO_TARGET,
        /** Reappear directly behind the first target, facing the same way. */
        BEHIND_TARGET;

        /** Resolves a config value, defaulting to {@link #FORWARD} for anything unknown. */
        public static Mode byId(String id) {
            if (id == null) {
                return FORWARD;
            }
            try {
                // Trimmed and uppercased with Locale.ROOT, so " behind_target " resolves. An
                // unknown name falls back to FORWARD instead of throwing.
                return Mode.valueOf(id.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return FORWARD;
            }
        }
    }

    @Override
    public void apply(CastContext context) {
        double distance = context.evaluate(distanceFormula, 5D);
        // A zero or negative distance leaves the caster where it is.
        if (distance <= 0D) {
            return;
        }

        Location destination = switch (mode) {
            case FORWARD -> forward(context, distance);
            case TO_TARGET -> nearTarget(context, distance, false);
            case BEHIND_TARGET -> nearTarget(context, distance, true);
        };
        if (destination == null) {
            return;
        }

        context.caster().teleport(destination);
    }

    /**
     * The farthest safe point along the caster's gaze. The ray trace keeps the
     * caster out of walls; stepping back keeps the destination passable.
     */
    private Location forward(CastContext context, double distance) {
        Location eye = context.caster().getEyeLocation();
        return safeAlong(context, eye, eye.getDirection(), distance);
    }

    private Location nearTarget(CastContext context, double offset, boolean behind) {
        if (context.targets().isEmpty()) {
            return null;
        }

        LivingEntity target = context.targets().get(0);
        // The target's pitch is dropped so the offset stays level. A target looking straight up or
        // down leaves a zero vector, which cannot be normalized, so the destination is then the
        // target's own position.
        Vector direction = target.getLocation().getDirection().setY(0D);
        if (direction.lengthSquared() > 0D) {
            direction.normalize();
        }

        Location base = target.getLocation().clone();
        Location destination = behind
                ? base.subtract(direction.clone().multiply(offset))
                : base.add(direction.clone().multiply(offset));
        // In front, the caster is turned to face back at the target. Behind, it faces the same way
        // as the target.
        destination.setDirection(behind ? direction : direction.clone().multiply(-1));

        return isPassable(destination) ? destination : target.getLocation();
    }

    private Location safeAlong(CastContext context, Location origin, Vector direction, double distance) {
        RayTraceResult hit = origin.getWorld().rayTraceBlocks(origin, direction, distance,
                FluidCollisionMode.NEVER, true);
        // The caster stops 0.6 blocks short of the hit, with a floor of 0. A wall 4 blocks away
        // gives 3.4.
        double travelled = hit == null ? distance : Math.max(0D, hit.getHitPosition().distance(origin.toVector()) - 0.6D);

        Location destination = origin.clone().add(direction.clone().normalize().multiply(travelled));
        // The ray starts at eye height, so Y is reset to the caster's feet, and the caster keeps
        // its own facing.
        destination.setY(context.caster().getLocation().getY());
        destination.setDirection(context.caster().getLocation().getDirection());

        // Walk back in half-block steps while the destination is not passable.
        while (travelled > 0D
                && !isPassable(destination)) {
            travelled -= 0.5D;
            destination = origin.clone().add(direction.clone().normalize().multiply(Math.max(0D, travelled)));
            destination.setY(context.caster().getLocation().getY());
            destination.setDirection(context.caster().getLocation().getDirection());
        }
        return destination;
    }

    private boolean isPassable(Location location) {
        // Both the feet block and the block above it must be passable for a two-block-tall body.
        return location.getBlock().isPassable()
                && location.clone().add(0D, 1D, 0D).getBlock().isPassable();
    }

    @Override
    public String id() {
        return "teleport";
    }
}
