package com.garvevel.skill.effect;

import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Pushes the caster along its facing direction, or blasts targets away from the
 * origin, by changing velocity.
 */
public record VelocityEffect(VelocityEffect.Mode mode, String forwardFormula, String upwardFormula) implements SkillEffect {

    /** The shape of the push. */
    public enum Mode {
        /** Along the caster's facing direction — a dash, a charge, a launch pad. */
        FORWARD,
        /** Radially away from the cast origin — a knockback burst. */
        AWAY;

        public static Mode byId(String id) {
            // Only "away", trimmed and in any case, selects AWAY. Anything else, including null,
            // is FORWARD.
            return id != null && id.trim().equalsIgnoreCase("away") ? AWAY : FORWARD;
        }
    }

    @Override
    public void apply(CastContext context) {
        double forward = context.evaluate(forwardFormula, 0D);
        double upward = context.evaluate(upwardFormula, 0D);
        if (forward == 0D && upward == 0D) {
            return;
        }

        if (mode == Mode.FORWARD) {
            // Flattening keeps the dash horizontal, so upward alone sets the vertical speed.
            // Forward 1.5 with upward 0.5 gives a horizontal speed of 1.5 and a Y of 0.5.
            Vector direction = context.caster().getLocation().getDirection().setY(0D);
            if (direction.lengthSquared() > 0D) {
                direction.normalize();
            }
            // FORWARD replaces the caster's velocity and ignores targets, unlike AWAY, which adds
            // to each target's velocity.
            context.caster().setVelocity(direction.multiply(forward).setY(upward));
            return;
        }

        for (LivingEntity target : context.targets()) {
            if (target.isDead()) {
                continue;
            }

            Vector away = target.getLocation().toVector().subtract(context.origin().toVector());
            away.setY(0D);
            // A target on the origin has no horizontal offset, so there is no away direction to
            // take.
            if (away.lengthSquared() <= 0D) {
                // Standing on the origin: no away-vector to infer, so fall back to
                // wherever the caster is looking instead of going nowhere.
                away = context.caster().getLocation().getDirection().setY(0D);
            }
            // Normalizing only a non-zero vector avoids dividing by zero. A zero vector pushes the
            // target only upward.
            if (away.lengthSquared() > 0D) {
                away.normalize();
            }

            // The push is added to the target's current velocity.
            target.setVelocity(target.getVelocity().add(away.multiply(forward).setY(upward)));
        }
    }

    @Override
    public String id() {
        return "velocity";
    }
}
