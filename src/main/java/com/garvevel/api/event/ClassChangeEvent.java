/*
 * Lets listeners see and veto a player's class switch, carrying the profile, the class ids before
 * and after, and a Reason naming whether the switch came from selection, an administrative action
 * or a reset. Cancelling only sets a flag, and the code that fires the event has to check
 * isCancelled to stop the change.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called when a player's class changes. */
public final class ClassChangeEvent extends Event implements Cancellable {

    public enum Reason { SELECTION, ADMINISTRATIVE, RESET }

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final String previousClassId;
    private final String newClassId;
    private final Reason reason;
    /**
     * Starts false, and any listener may set or clear it; whatever value is set last before the
     * caller reads it wins.
     */
    private boolean cancelled;

    public ClassChangeEvent(PlayerProfile profile, String previousClassId, String newClassId, Reason reason) {
        this.profile = profile;
        this.previousClassId = previousClassId;
        this.newClassId = newClassId;
        this.reason = reason;
    }

    public PlayerProfile profile() { return profile; }

    public String previousClassId() { return previousClassId; }

    public String newClassId() { return newClassId; }

    public Reason reason() { return reason; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
