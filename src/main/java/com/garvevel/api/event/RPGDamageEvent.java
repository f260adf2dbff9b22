/*
 * Wraps a DamageContext as a cancellable event and keeps no state of its own besides that context.
 * Both damage() and cancellation read and write the context directly. Any code holding the same
 * context therefore sees listener changes without copying anything back.
 */
package com.garvevel.api.event;

import com.garvevel.combat.damage.DamageContext;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class RPGDamageEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final DamageContext context;

    public RPGDamageEvent(DamageContext context) {
        this.context = context;
    }

    public DamageContext context() { return context; }
    public double damage() { return context.finalDamage(); }
    /**
     * Writes straight through to the context with no clamp, so negative or very large values pass
     * unchanged.
     */
    public void damage(double damage) { context.finalDamage(damage); }

    // Cancellation state is stored on the damage context itself
    @Override
    public boolean isCancelled() { return context.isCancelled(); }

    @Override
    public void setCancelled(boolean cancelled) { context.cancelled(cancelled); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
