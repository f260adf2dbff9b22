package com.garvevel.targeting;

import com.garvevel.combat.SafeZoneService;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.entity.BehaviorMode;
import com.garvevel.relationship.RelationshipManager;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * Decides whether a summon or pet may fight a target: never its owner or friends, never into a
 * safe zone, never beyond range, and only in a behaviour mode that fights at all.
 */
public final class TargetingService implements Service, Reloadable {

    private final ConfigService configs;
    private final RelationshipManager relationships;
    private final SafeZoneService safeZones;
    private double maxRangeSquared = 32D * 32D;

    public TargetingService(ConfigService configs, RelationshipManager relationships, SafeZoneService safeZones) {
        this.configs = configs;
        this.relationships = relationships;
        this.safeZones = safeZones;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        double range = configs.main().getDouble("targeting.max-range", 32D);
        maxRangeSquared = range * range;
    }

    public boolean canTarget(Entity source, Entity target, BehaviorMode mode) {
        if (source == null || target == null || source.equals(target) || !target.isValid()) {
            return false;
        }
        if (target instanceof LivingEntity living && living.isDead()) {
            return false;
        }
        if (mode != null && !mode.retaliates() && !mode.seeksTargets()) {
            return false;
        }
        if (!source.getWorld().equals(target.getWorld())
                || source.getLocation().distanceSquared(target.getLocation()) > maxRangeSquared) {
            return false;
        }
        if (target instanceof Player player
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        if (safeZones.isSafe(target.getLocation())) {
            return false;
        }
        return relationships.canAttack(source, target);
    }

    /** Drops the mob's target when it may no longer fight it; true when it was dropped. */
    public boolean clearIfInvalid(Mob mob, BehaviorMode mode) {
        LivingEntity target = mob.getTarget();
        if (target == null || canTarget(mob, target, mode)) {
            return false;
        }
        mob.setTarget(null);
        return true;
    }
}
