package com.garvevel.skill;

import com.garvevel.core.util.ExpressionEvaluator;

import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Launches skill projectiles and stamps them with their origin skill.
 *
 * The skill id and level are written into the projectile's persistent data so
 * that its impact can be traced back to the skill that fired it.
 *
 * The caster is set as the projectile's shooter.
 */
public final class ProjectileLauncher {

    /**
     * Static helpers only. Not meant to be instantiated.
     */
    private ProjectileLauncher() {
    }

    /**
     * Fire a projectile entity of the configured type. Unknown entity names fall
     * back to a snowball; a type that is not a projectile is reported and nothing
     * is launched.
     */
    public static void launch(
            Plugin plugin,
            Player caster,
            SkillDefinition definition,
            int skillLevel,
            Map<String, Double> variables
    ) {
        // Unknown or blank names resolve to SNOWBALL before the projectile check.
        EntityType type = resolve(definition.projectileEntity());
        Class<? extends Projectile> projectileClass = classOf(type);

        // A known entity type that is not a projectile, or that has no entity class, ends up here.
        if (projectileClass == null) {
            plugin.getLogger().warning("Skill '" + definition.id()
                    + "' names an unusable projectile '" + definition.projectileEntity() + "'.");
            return;
        }

        double speed = ExpressionEvaluator.evaluateOrDefault(
                definition.projectileSpeedFormula(), variables, 1.6D);

        // Speed is floored at 0.1, so a formula that evaluates to zero or below still fires.
        // Example: speed 1.6 gives a velocity of length 1.6 along the eye direction.
        Vector velocity = caster.getEyeLocation().getDirection().normalize().multiply(Math.max(0.1D, speed));
        Projectile projectile = caster.launchProjectile(projectileClass, velocity);
        projectile.setShooter(caster);

        PersistentDataContainer data = projectile.getPersistentDataContainer();
        // The skill id and level written here are what onProjectileHit in SkillListener reads
        // back. Renaming either key orphans projectiles that already carry the old ones.
        data.set(skillKey(plugin), PersistentDataType.STRING, definition.id());
        data.set(levelKey(plugin), PersistentDataType.INTEGER, skillLevel);

        // Only arrows keep gravity; every other projectile flies straight.
        projectile.setGravity(type.name().contains("ARROW"));
    }

    public static NamespacedKey skillKey(Plugin plugin) {
        // A new key object is made per call. It is equal to every other one with the same plugin
        // and key string.
        return new NamespacedKey(plugin, "projectile_skill");
    }

    public static NamespacedKey levelKey(Plugin plugin) {
        return new NamespacedKey(plugin, "projectile_level");
    }

    private static EntityType resolve(String name) {
        if (name == null || name.isBlank()) {
            return EntityType.SNOWBALL;
        }
        try {
            return EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return EntityType.SNOWBALL;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Projectile> classOf(EntityType type) {
        Class<?> entityClass = type.getEntityClass();
        // getEntityClass can return null for types with no entity class, which is treated the same
        // as "not a projectile".
        if (entityClass == null || !Projectile.class.isAssignableFrom(entityClass)) {
            return null;
        }
        return (Class<? extends Projectile>) entityClass;
    }
}
