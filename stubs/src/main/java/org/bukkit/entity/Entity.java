// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Anything in a world. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    double getHeight();

    boolean isDead();

    boolean isValid();

    void remove();

    int getTicksLived();

    EntityDamageEvent getLastDamageCause();

    PersistentDataContainer getPersistentDataContainer();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    void setGlowing(boolean glowing);

    void setInvulnerable(boolean invulnerable);

    void setSilent(boolean silent);

    void setPersistent(boolean persistent);

    void setGravity(boolean gravity);
}
