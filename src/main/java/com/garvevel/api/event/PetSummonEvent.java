/*
 * Holds the owner, the pet instance and its definition for listeners of a summon, all fixed at
 * construction, plus a cancelled flag that starts false and any listener may set.
 */
package com.garvevel.api.event;

import com.garvevel.pet.PetDefinition;
import com.garvevel.pet.PetInstance;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable. Fired before a pet is summoned and before its cooldown starts; a cancelled summon
 * spawns nothing.
 */
public final class PetSummonEvent extends Event implements Cancellable {
    /**
     * One list shared by every instance of this event; both getHandlers and the static
     * getHandlerList return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;
    private final PetInstance pet;
    private final PetDefinition definition;
    private boolean cancelled;

    public PetSummonEvent(Player owner, PetInstance pet, PetDefinition definition) {
        this.owner = owner;
        this.pet = pet;
        this.definition = definition;
    }

    public Player owner() { return owner; }
    public PetInstance pet() { return pet; }
    public PetDefinition definition() { return definition; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit looks this static method up on the event class when a listener registers, so it must
     * stay static and return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
