// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another entity (a projectile counts as the damager). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
