package com.garvevel.skill.effect;

import com.garvevel.core.message.Placeholders;
import com.garvevel.entity.BehaviorMode;
import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonSession;
import com.garvevel.entity.SummonType;
import com.garvevel.skill.CastContext;
import com.garvevel.skill.SkillEffect;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Summons temporary minions owned by the caster.
 *
 * <p>A skill names its minion one of two ways:
 *
 * <ul>
 *   <li><b>A {@link MobDefinition} id</b> — the summon is handed to the mob
 *       service, and the resulting mobs can be aimed at the caster's target.</li>
 *   <li><b>A bare entity type</b> — the entity is summoned through the summon
 *       manager and its health, damage and name are applied directly.</li>
 * </ul>
 *
 * <p>If both are supplied, the mob definition wins.
 *
 * <p>A caster that is not a player has no one to own the minions, so this
 * effect fizzles rather than inventing an owner.
 */
public record SummonEffect(String mobId, EntityType entityType, String countFormula,
        String durationFormula, String healthFormula, String damageFormula, String nameFormat,
        boolean targetCasterTarget) implements SkillEffect {

    @Override
    public void apply(CastContext context) {
        boolean usesDefinition = mobId != null && !mobId.isBlank();
        // The entity-type route sets the spawned entity's health, so the type must be both
        // spawnable and alive.
        if (!usesDefinition && (entityType == null || !entityType.isSpawnable() || !entityType.isAlive())) {
            return;
        }

        // The count is rounded and never below 1: 2.6 gives 3, and 0 or a negative result gives 1.
        int count = (int) Math.max(1L, Math.round(context.evaluate(countFormula, 1D)));
        double lifetimeSeconds = context.evaluate(durationFormula, 30D);
        double health = context.evaluate(healthFormula, 20D);
        double damage = context.evaluate(damageFormula, 0D);

        SummonManager summons = context.services().summons();
        // Minions need a player owner. A missing summon manager or a non-player caster ends the
        // effect before anything spawns.
        if (summons == null || !(context.caster() instanceof Player owner)) {
            return;
        }

        // Only the first target is used as the focus. It is null when there are no targets.
        LivingEntity focus = context.targets().isEmpty() ? null : context.targets().get(0);

        // --- Definition route: the mob service does the spawning ---
        MobService mobs = context.services().mobs();
        if (usesDefinition && mobs != null) {
            MobDefinition definition = mobs.byId(mobId).orElse(null);
            if (definition == null) {
                context.services().plugin().getLogger().warning(
                        "Skill '" + context.definition().id() + "' references unknown mob '" + mobId + "'.");
                return;
            }

            // This value starts at 1 and grows 0.4 per minion, capped at 3. One minion gives 1.4,
            // two give 1.8, and five or more give 3.
            mobs.summon(owner, definition, context.origin(), count, lifetimeSeconds,
                            Math.min(3D, 1D + count * 0.4D), context.definition().id(), context.skillLevel())
                    .ifPresent(session -> aimSession(mobs, session, focus));
            return;
        }

        if (usesDefinition) {
            return; // a mob id was given but there is no mob service to spawn it with
        }

        // --- Entity-type route: bend the spawned entity's stats directly --------
        for (int index = 0; index < count; index++) {
            Location spawn = spread(context.origin(), index, count);
            // A spread point with no world cannot be spawned into, so that minion is skipped and
            // the rest still spawn.
            if (spawn.getWorld() == null) {
                continue;
            }

            LivingEntity summon = summons.summon(owner, entityType, spawn,
                    SummonType.COMBAT, context.definition().id(), context.definition().id(),
                    lifetimeSeconds, BehaviorMode.DEFENSIVE).orElse(null);
            if (summon == null) {
                continue;
            }

            summons.applyStats(summon, health, damage);

            if (nameFormat != null && !nameFormat.isBlank()) {
                summon.customName(context.services().messages().parse(nameFormat, Placeholders.create()
                        .with("owner", context.casterName())
                        .withMarkup("skill", context.definition().displayName())
                        .build()));
                summon.setCustomNameVisible(true);
            }

            // Only Mob entities accept a target, so other living summons keep their default
            // behaviour.
            if (targetCasterTarget && focus != null && summon instanceof Mob mob) {
                mob.setTarget(focus);
            }
        }
    }

    /**
     * Spreads a group of summons in a ring of radius 1.5 so they do not stack on one point.
     */
    private Location spread(Location origin, int index, int count) {
        // A lone summon stays exactly on the origin.
        if (count <= 1) {
            return origin.clone();
        }

        // The points are spaced evenly around the ring. With count 4 they sit at 0, 90, 180 and
        // 270 degrees, giving offsets (1.5, 0), (0, 1.5), (-1.5, 0) and (0, -1.5). The Y value is
        // unchanged.
        double angle = (2D * Math.PI / count) * index;
        return origin.clone().add(new Vector(Math.cos(angle) * 1.5D, 0D, Math.sin(angle) * 1.5D));
    }

    /** Points a freshly spawned definition-summon at the caster's target, if asked to. */
    private void aimSession(MobService mobs, SummonSession session, LivingEntity focus) {
        if (!targetCasterTarget || focus == null) {
            return;
        }
        for (UUID entityId : session.entityIds()) {
            // Bukkit.getEntity gives null for an entity that is gone or not loaded, so it fails
            // the instanceof check and is skipped.
            if (Bukkit.getEntity(entityId) instanceof Mob mob) {
                mob.setTarget(focus);
            }
        }
    }

    @Override
    public String id() {
        return "summon";
    }
}
