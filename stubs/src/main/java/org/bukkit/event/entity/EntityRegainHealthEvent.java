// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity regains health. */
public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final RegainReason regainReason;
    private double amount;
    private boolean cancelled;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason regainReason) {
        super(entity);
        this.amount = amount;
        this.regainReason = regainReason;
    }

    /**
     * Bukkit also offers setAmount to change the healing; here the amount stays as constructed.
     */
    public double getAmount() { return amount; }
    public RegainReason getRegainReason() { return regainReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Where the health comes from. */
    public enum RegainReason {
        /**
         * Bukkit's RegainReason has more values, such as EATING and ENDER_CRYSTAL; this stub lists
         * only these five.
         */
        REGEN, SATIATED, MAGIC, WITHER, CUSTOM
    }
}
