// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A mob picks (or drops) a target. */
public class EntityTargetEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final TargetReason reason;
    private Entity target;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    public TargetReason getReason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Why the target changed. */
    public enum TargetReason {
        TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_OWNER,
        OWNER_ATTACKED_TARGET,
        /**
         * Bukkit defines more reasons, such as FORGOT_TARGET and COLLISION; this stub keeps only
         * these six.
         */
        CUSTOM, CLOSEST_ENTITY, UNKNOWN
    }
}
