/*
 * Reports that a summon was removed, with its record, the entity and a Reason saying why. It
 * cannot be cancelled. suppressesRewards() turns the reason into a single yes-or-no answer for
 * reward handling.
 */
package com.garvevel.api.event;

import com.garvevel.entity.SummonRecord;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SummonDespawnEvent extends Event {
    /**
     * Nine removal causes; KILLED is the only one that leaves rewards allowed.
     */
    public enum Reason {
        EXPIRED,
        RECALLED,
        KILLED,
        OWNER_DISCONNECT,
        OWNER_DEATH,
        OWNER_WORLD_CHANGE,
        LIMIT_REPLACED,
        ADMIN,
        SHUTDOWN
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final SummonRecord record;
    private final Entity entity;
    private final Reason reason;

    public SummonDespawnEvent(SummonRecord record, Entity entity, Reason reason) {
        this.record = record;
        this.entity = entity;
        this.reason = reason;
    }

    public SummonRecord record() {
        return record;
    }

    public Entity entity() {
        return entity;
    }

    public Reason reason() {
        return reason;
    }

    // Only a summon that was actually killed grants rewards
    public boolean suppressesRewards() {
        // Returns true for every reason except KILLED: EXPIRED or OWNER_DEATH gives true, and
        // KILLED gives false. Any constant added to Reason later will also suppress rewards unless
        // this check changes.
        return reason != Reason.KILLED;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
