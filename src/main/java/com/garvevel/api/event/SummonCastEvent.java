/*
 * Carries a summon cast in one of two phases, chosen by which constructor builds it. The pre-cast
 * form holds an origin, amount and duration that listeners may change, and it can be cancelled.
 * The post-cast form holds the resulting SummonSession and takes its amount from the session size.
 * It ignores every setter and any attempt to cancel. isPreCast() tells a listener which form it
 * has.
 */
package com.garvevel.api.event;

import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.SummonSession;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SummonCastEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player caster;
    private final MobDefinition definition;
    private final String skillId;
    /**
     * Set once by the constructor; all three setters and setCancelled check it before changing
     * anything.
     */
    private final boolean preCast;
    /**
     * Always null in the pre-cast form, and null in the post-cast form too if the caller passed
     * null.
     */
    private final SummonSession session;
    private Location origin;
    private int amount;
    private double durationSeconds;
    private boolean cancelled;

    // Pre-cast: summon parameters can still be changed and the cast can be cancelled
    public SummonCastEvent(
            Player caster,
            MobDefinition definition,
            String skillId,
            Location origin,
            int amount,
            double durationSeconds
    ) {
        this.caster = caster;
        this.definition = definition;
        this.skillId = skillId;
        this.origin = origin;
        this.amount = amount;
        this.durationSeconds = durationSeconds;
        this.preCast = true;
        this.session = null;
    }

    // Post-cast: reports the finished session; setters and cancellation have no effect
    public SummonCastEvent(
            Player caster,
            MobDefinition definition,
            String skillId,
            SummonSession session
    ) {
        this.caster = caster;
        this.definition = definition;
        this.skillId = skillId;
        this.session = session;
        this.preCast = false;
        // A null session gives an amount of 0 instead of throwing. In this form origin stays null
        // and the duration stays 0.0.
        this.amount = session == null ? 0 : session.size();
    }

    public boolean isPreCast() {
        return preCast;
    }

    public Player caster() {
        return caster;
    }

    public MobDefinition definition() {
        return definition;
    }

    public String skillId() {
        return skillId;
    }

    public SummonSession session() {
        return session;
    }

    public Location origin() {
        return origin;
    }

    public void origin(Location origin) {
        // A null origin is ignored, so a listener can replace the pre-cast origin but never clear
        // it.
        if (preCast && origin != null) {
            this.origin = origin;
        }
    }

    public int amount() {
        return amount;
    }

    public void amount(int amount) {
        if (preCast) {
            // Negative counts become zero, so amount(-3) stores 0; zero itself is allowed.
            this.amount = Math.max(0, amount);
        }
    }

    public double durationSeconds() {
        return durationSeconds;
    }

    public void durationSeconds(double durationSeconds) {
        if (preCast) {
            // Clamped at zero with no upper bound, so -2.5 stores 0.0.
            this.durationSeconds = Math.max(0.0D, durationSeconds);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        // The AND with preCast means a post-cast event always stays uncancelled, whatever value is
        // passed.
        this.cancelled = cancelled && preCast;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
