// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

/** A living entity that can target another. */
public interface Mob extends LivingEntity {
    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();
}
