/*
 * Hands listeners a newly loaded PlayerProfile together with a first-join flag, so they can tell a
 * new player from a returning one. It is informational only and cannot be cancelled.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called after a player's persistent profile has been loaded into memory. */
public final class ProfileLoadedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final boolean firstJoin;

    public ProfileLoadedEvent(PlayerProfile profile, boolean firstJoin) {
        this.profile = profile;
        this.firstJoin = firstJoin;
    }

    public PlayerProfile profile() { return profile; }

    public boolean isFirstJoin() { return firstJoin; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
