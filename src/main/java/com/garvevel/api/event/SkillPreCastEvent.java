/*
 * Fires before a skill is cast so listeners can cancel the cast or scale its cooldown and cost.
 * Both multipliers start at 1.0, which leaves the values unchanged. Each setter overwrites the
 * current value, so when several listeners run, each one sees what the previous one left. A
 * listener that wants to stack its effect must multiply the current value rather than set a fresh
 * one.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SkillPreCastEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player caster;
    private final PlayerProfile profile;
    private final String skillId;
    private final int skillLevel;
    /**
     * 1.0 means no change, so a cast no listener touches keeps its normal cooldown and cost.
     */
    private double cooldownMultiplier = 1.0D;
    private double costMultiplier = 1.0D;
    private boolean cancelled;

    public SkillPreCastEvent(Player caster, PlayerProfile profile, String skillId, int skillLevel) {
        this.caster = caster;
        this.profile = profile;
        this.skillId = skillId;
        this.skillLevel = skillLevel;
    }

    public Player caster() { return caster; }
    public PlayerProfile profile() { return profile; }
    public String skillId() { return skillId; }
    public int skillLevel() { return skillLevel; }
    public double cooldownMultiplier() { return cooldownMultiplier; }
    /**
     * Clamped at zero, so -0.5 becomes 0.0; there is no upper bound.
     */
    public void cooldownMultiplier(double cooldownMultiplier) { this.cooldownMultiplier = Math.max(0.0D, cooldownMultiplier); }
    public double costMultiplier() { return costMultiplier; }
    /**
     * Same floor as the cooldown multiplier: 0.0 is the lowest value it can hold.
     */
    public void costMultiplier(double costMultiplier) { this.costMultiplier = Math.max(0.0D, costMultiplier); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
