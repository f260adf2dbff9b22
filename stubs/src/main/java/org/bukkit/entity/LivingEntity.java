// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, attributes and equipment. */
public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    AttributeInstance getAttribute(Attribute attribute);

    void damage(double amount);

    void damage(double amount, Entity source);

    Player getKiller();

    Location getEyeLocation();

    EntityEquipment getEquipment();

    double getLastDamage();

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    void setMaximumNoDamageTicks(int ticks);

    void setRemoveWhenFarAway(boolean remove);

    boolean addPotionEffect(PotionEffect effect);
}
