/*
 * Reports to Bukkit listeners that a player's pet has levelled, giving the owner, the pet
 * instance, the level it had before and whether the pet evolved at the same time. It stores no new
 * level of its own and cannot be cancelled.
 */
package com.garvevel.api.event;

import com.garvevel.pet.PetInstance;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PetLevelUpEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player owner;
    private final PetInstance pet;
    private final int previousLevel;
    private final boolean evolved;
    public PetLevelUpEvent(Player owner, PetInstance pet, int previousLevel, boolean evolved) { this.owner=owner; this.pet=pet; this.previousLevel=previousLevel; this.evolved=evolved; }
    public Player owner() { return owner; } public PetInstance pet() { return pet; } public int previousLevel() { return previousLevel; } public boolean evolved() { return evolved; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
