/*
 * Reports a finished skill cast with the caster, the caster's profile, the skill id, the level and
 * the entities targeted. It is not cancellable and has no setters, so listeners can only observe
 * the cast.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SkillCastEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player caster;
    private final PlayerProfile profile;
    private final String skillId;
    private final int skillLevel;
    private final List<LivingEntity> targets;

    public SkillCastEvent(Player caster, PlayerProfile profile, String skillId, int skillLevel, List<LivingEntity> targets) {
        this.caster = caster;
        this.profile = profile;
        this.skillId = skillId;
        this.skillLevel = skillLevel;
        // List.copyOf makes an unmodifiable snapshot: later changes to the caller's list do not
        // show here, and listeners cannot add or remove targets. It throws NullPointerException if
        // the list or any target is null.
        this.targets = List.copyOf(targets);
    }

    public Player caster() { return caster; }
    public PlayerProfile profile() { return profile; }
    public String skillId() { return skillId; }
    public int skillLevel() { return skillLevel; }
    public List<LivingEntity> targets() { return targets; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
