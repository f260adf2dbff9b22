// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** A mob targets a living entity (or nothing). Shares {@link EntityTargetEvent}'s handler list. */
public class EntityTargetLivingEntityEvent extends EntityTargetEvent {

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target, TargetReason reason) {
        super(entity, target, reason);
    }

    @Override
    public LivingEntity getTarget() {
        return (LivingEntity) super.getTarget();
    }

    /** Only a living entity or null is accepted. */
    @Override
    public void setTarget(Entity target) {
        if (target != null && !(target instanceof LivingEntity)) {
            throw new IllegalArgumentException("The target must be a living entity");
        }
        super.setTarget(target);
    }
}
