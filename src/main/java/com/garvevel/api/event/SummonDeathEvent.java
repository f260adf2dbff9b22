/*
 * Reports that a summoned living entity died, with its SummonRecord, the entity and the killer. It
 * is not cancellable, so it only informs listeners. The owner is not stored; it is looked up again
 * from the record's owner id on each call.
 */
package com.garvevel.api.event;

import com.garvevel.entity.SummonRecord;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SummonDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SummonRecord record;
    private final LivingEntity entity;
    /**
     * Typed as Entity rather than Player, so a killer that is not a player still fits.
     */
    private final Entity killer;

    public SummonDeathEvent(SummonRecord record, LivingEntity entity, Entity killer) {
        this.record = record;
        this.entity = entity;
        this.killer = killer;
    }

    public SummonRecord record() {
        return record;
    }

    public LivingEntity entity() {
        return entity;
    }

    public Entity killer() {
        return killer;
    }

    public Player owner() {
        // Bukkit.getPlayer returns only a player who is online, or null otherwise, so callers must
        // handle a null owner.
        return Bukkit.getPlayer(record.ownerId());
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
