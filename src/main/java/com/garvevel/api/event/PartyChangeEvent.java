/*
 * Tells listeners that a party's membership or leadership has changed for an online player,
 * covering joins, leaves, kicks, disbanding and leader changes.
 */
package com.garvevel.api.event;

import com.garvevel.social.Party;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PartyChangeEvent extends Event implements Cancellable {
    public enum Action { JOIN, LEAVE, KICK, DISBAND, LEADER_CHANGED }
    private static final HandlerList HANDLERS = new HandlerList();
    private final Party party;
    private final Player player;
    private final Action action;
    private boolean cancelled;
    public PartyChangeEvent(Party party, Player player, Action action) { this.party=party; this.player=player; this.action=action; }
    public Party party() { return party; } public Player player() { return player; } public Action action() { return action; }
    /**
     * Only JOIN can be vetoed; for every other action setCancelled stores false, so calling
     * setCancelled(true) on a KICK still leaves isCancelled() returning false.
     */
    @Override public boolean isCancelled() { return cancelled; } @Override public void setCancelled(boolean cancelled) { this.cancelled=cancelled && action==Action.JOIN; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
