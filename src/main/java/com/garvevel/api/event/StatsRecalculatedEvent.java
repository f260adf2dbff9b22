/*
 * Announces that a player profile's stats were recalculated and carries only that profile. It
 * cannot be cancelled, so listeners can react afterwards but cannot block the recalculation.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class StatsRecalculatedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;

    public StatsRecalculatedEvent(PlayerProfile profile) { this.profile = profile; }

    public PlayerProfile profile() { return profile; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
