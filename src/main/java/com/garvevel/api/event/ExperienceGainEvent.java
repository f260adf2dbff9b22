/*
 * Lets listeners change or cancel experience before it is applied. baseAmount stays fixed, amount
 * can be rewritten, and source carries the free-form tag naming where the experience came from.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called before experience is applied. */
public final class ExperienceGainEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final String source;
    private final double baseAmount;
    /**
     * Adjusted amount; the constructor stores it unclamped, so a negative value passed in stays
     * until a listener calls the setter.
     */
    private double amount;
    private boolean cancelled;

    public ExperienceGainEvent(PlayerProfile profile, String source, double baseAmount, double amount) {
        this.profile = profile;
        this.source = source;
        this.baseAmount = baseAmount;
        this.amount = amount;
    }

    public PlayerProfile profile() { return profile; }

    public String source() { return source; }

    public double baseAmount() { return baseAmount; }

    public double amount() { return amount; }

    /**
     * Clamps at zero: amount(-5) stores 0, and amount(12.5) stores 12.5.
     */
    public void amount(double amount) { this.amount = Math.max(0, amount); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
