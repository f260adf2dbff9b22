/*
 * Fires for one summoned living entity tied to a SummonSession, naming the owner, the entity and
 * its MobDefinition, and it can be cancelled. Unlike the pre-cast SummonCastEvent it has no
 * settable fields, so a listener can only veto the spawn. The entity already exists when the event
 * is built. What cancelling undoes is therefore up to the code that fires the event.
 */
package com.garvevel.api.event;

import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.SummonSession;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SummonSpawnEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player owner;
    private final LivingEntity entity;
    private final MobDefinition definition;
    private final SummonSession session;
    /**
     * A plain flag that nothing here resets. Once one listener cancels, a later listener must call
     * setCancelled(false) to undo it.
     */
    private boolean cancelled;

    public SummonSpawnEvent(Player owner, LivingEntity entity, MobDefinition definition, SummonSession session) {
        this.owner = owner;
        this.entity = entity;
        this.definition = definition;
        this.session = session;
    }

    public Player owner() {
        return owner;
    }

    public LivingEntity entity() {
        return entity;
    }

    public MobDefinition definition() {
        return definition;
    }

    public SummonSession session() {
        return session;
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
