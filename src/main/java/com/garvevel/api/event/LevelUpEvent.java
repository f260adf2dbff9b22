/*
 * Announces, after the change, that a profile's level has risen, carrying the old and new levels
 * and the skill and attribute points handed out for the jump. Because it fires afterwards, it has
 * no cancel flag and every field is fixed.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called after a player gains one or more levels. */
public final class LevelUpEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    /**
     * newLevel minus previousLevel can exceed one; going from level 4 to level 7 is a single event
     * covering three levels.
     */
    private final int previousLevel;
    private final int newLevel;
    private final int skillPointsAwarded;
    private final int attributePointsAwarded;

    public LevelUpEvent(PlayerProfile profile, int previousLevel, int newLevel,
                        int skillPointsAwarded, int attributePointsAwarded) {
        this.profile = profile;
        this.previousLevel = previousLevel;
        this.newLevel = newLevel;
        this.skillPointsAwarded = skillPointsAwarded;
        this.attributePointsAwarded = attributePointsAwarded;
    }

    public PlayerProfile profile() { return profile; }

    public int previousLevel() { return previousLevel; }

    public int newLevel() { return newLevel; }

    public int skillPointsAwarded() { return skillPointsAwarded; }

    public int attributePointsAwarded() { return attributePointsAwarded; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
