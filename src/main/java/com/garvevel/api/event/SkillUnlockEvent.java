/*
 * Describes one pending skill level purchase to listeners: the profile, the skill id, the level
 * before and after, and the point cost, all final, plus a cancelled flag that starts false and any
 * listener may set.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable. Fired before skill points are spent on a skill level; the levels and the cost are
 * fixed, and a cancelled unlock changes nothing.
 */
public final class SkillUnlockEvent extends Event implements Cancellable {
    /**
     * A single list for the whole event class, returned by both getHandlers and the static
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final String skillId;
    private final int previousLevel;
    private final int newLevel;
    /**
     * The points the caller passed in; the event stores the number as given and works nothing out
     * from the levels.
     */
    private final int cost;
    private boolean cancelled;

    public SkillUnlockEvent(PlayerProfile profile, String skillId, int previousLevel, int newLevel, int cost) {
        this.profile = profile;
        this.skillId = skillId;
        this.previousLevel = previousLevel;
        this.newLevel = newLevel;
        this.cost = cost;
    }

    public PlayerProfile profile() { return profile; }
    public String skillId() { return skillId; }
    public int previousLevel() { return previousLevel; }
    public int newLevel() { return newLevel; }
    public int cost() { return cost; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Must stay static: Bukkit finds the handler list through this method on the event class when
     * listeners register.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
