/*
 * Passes the recalling player and the summon session to listeners before a recall, with a
 * cancelled flag that starts false and any listener may set.
 */
package com.garvevel.api.event;

import com.garvevel.entity.SummonSession;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable. Fired before a summon session is recalled; a cancelled recall removes nothing.
 */
public final class SummonRecallEvent extends Event implements Cancellable {
    /**
     * Shared by every recall event; returned by both getHandlers and the static getHandlerList
     * that Bukkit looks up on registration.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;
    private final SummonSession session;
    private boolean cancelled;

    public SummonRecallEvent(Player owner, SummonSession session) {
        this.owner = owner;
        this.session = session;
    }

    public Player owner() { return owner; }
    public SummonSession session() { return session; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
