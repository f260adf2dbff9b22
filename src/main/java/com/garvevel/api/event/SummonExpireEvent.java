/*
 * Fires when a summon session expires, carrying the session and its owner, and lets listeners
 * cancel the expiry. It also holds an extension length in seconds, 30 by default, which listeners
 * may change. This class only stores that value and the cancelled flag. How the firing code uses
 * them is not decided here.
 */
package com.garvevel.api.event;

import com.garvevel.entity.SummonSession;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SummonExpireEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SummonSession session;
    private final Player owner;
    /**
     * Default used when no listener sets another value; it is already above the one-second floor
     * the setter enforces.
     */
    private double extensionSeconds = 30.0D;
    private boolean cancelled;

    public SummonExpireEvent(SummonSession session, Player owner) {
        this.session = session;
        this.owner = owner;
    }

    public SummonSession session() {
        return session;
    }

    public Player owner() {
        return owner;
    }

    public double extensionSeconds() {
        return extensionSeconds;
    }

    public void extensionSeconds(double extensionSeconds) {
        // Floored at 1.0, so 0 or -10 becomes 1.0 and the value never drops below one second.
        // There is no upper bound.
        this.extensionSeconds = Math.max(1.0D, extensionSeconds);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
