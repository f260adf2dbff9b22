/*
 * Tells listeners about a guild change (creation, joining, leaving, a kick, a promotion,
 * disbanding or levelling up) for a player given as an OfflinePlayer, so the member need not be
 * online. Only creation and joining can be vetoed.
 */
package com.garvevel.api.event;

import com.garvevel.social.Guild;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class GuildChangeEvent extends Event implements Cancellable {
    public enum Action { CREATE, JOIN, LEAVE, KICK, PROMOTE, DISBAND, LEVEL_UP }
    private static final HandlerList HANDLERS = new HandlerList();
    private final Guild guild;
    private final OfflinePlayer player;
    private final Action action;
    private boolean cancelled;
    public GuildChangeEvent(Guild guild, OfflinePlayer player, Action action) { this.guild=guild; this.player=player; this.action=action; }
    public Guild guild() { return guild; } public OfflinePlayer player() { return player; } public Action action() { return action; }
    /**
     * setCancelled only sticks for CREATE and JOIN; for any other action it stores false, so
     * setCancelled(true) on a LEAVE event leaves isCancelled() false.
     */
    @Override public boolean isCancelled() { return cancelled; } @Override public void setCancelled(boolean cancelled) { this.cancelled=cancelled && (action==Action.CREATE || action==Action.JOIN); }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
