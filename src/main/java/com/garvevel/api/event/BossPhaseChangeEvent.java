/*
 * Tells Bukkit listeners that a boss instance has entered a new phase. The phase it left is given
 * only as an index, while the phase entered is the full BossPhase.
 */
package com.garvevel.api.event;

import com.garvevel.boss.BossInstance;
import com.garvevel.boss.BossPhase;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BossPhaseChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BossInstance instance;
    private final int previousPhaseIndex;
    private final BossPhase newPhase;
    public BossPhaseChangeEvent(BossInstance instance, int previousPhaseIndex, BossPhase newPhase) { this.instance=instance; this.previousPhaseIndex=previousPhaseIndex; this.newPhase=newPhase; }
    public BossInstance instance() { return instance; } public int previousPhaseIndex() { return previousPhaseIndex; } public BossPhase newPhase() { return newPhase; }
    /**
     * Bukkit finds listeners through the static getHandlerList, so both methods must return the
     * same HANDLERS instance.
     */
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
