package com.garvevel.api.event;

import com.garvevel.dungeon.DungeonInstance;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable. Fired after an arena is chosen but before it is claimed or anyone is moved in; a
 * cancelled start leaves no run behind.
 */
public final class DungeonStartEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final DungeonInstance instance;
    private boolean cancelled;

    public DungeonStartEvent(DungeonInstance instance) {
        this.instance = instance;
    }

    public DungeonInstance instance() { return instance; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
