package com.garvevel.skill;

import com.garvevel.combat.damage.DamageEngine;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.StatService;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Everything an {@link SkillEffect} needs to apply itself.
 *
 * Effects receive this immutable bundle instead of pulling services out of
 * globals.
 *
 * @param caster       entity performing the skill
 * @param profile      resolved profile of the caster
 * @param definition   the skill being cast
 * @param skillLevel   effective level used for all formulas
 * @param origin       where the effect is anchored
 * @param targets      entities the effect should hit
 * @param variables    resolved formula input, shared by every formula in the cast
 * @param services     convenience handles to platform services
 */
public final class CastContext {

    private final LivingEntity caster;
    private final PlayerProfile profile;
    private final SkillDefinition definition;
    private final int skillLevel;
    private final Location origin;
    private final List<LivingEntity> targets;
    private final Map<String, Double> variables;
    private final Services services;

    /**
     * Fields are final, but the targets list and variables map are kept by reference, not copied.
     * Callers must not modify them after construction, or effects will see the change.
     */
    public CastContext(
            LivingEntity caster,
            PlayerProfile profile,
            SkillDefinition definition,
            int skillLevel,
            Location origin,
            List<LivingEntity> targets,
            Map<String, Double> variables,
            Services services
    ) {
        this.caster = caster;
        this.profile = profile;
        this.definition = definition;
        this.skillLevel = skillLevel;
        this.origin = origin;
        this.targets = targets;
        this.variables = variables;
        this.services = services;
    }

    /** The entity performing the skill. */
    public LivingEntity caster() {
        return caster;
    }

    /** The caster as a player, or {@code null} when cast by anything else. */
    public Player casterPlayer() {
        // Returns null for mobs and other non-player casters, so callers must check before use.
        return caster instanceof Player player ? player : null;
    }

    /** Whether a real player performed this cast. */
    public boolean isPlayerCast() {
        return caster instanceof Player;
    }

    /** Resolved profile of the caster. */
    public PlayerProfile profile() {
        return profile;
    }

    public SkillDefinition definition() {
        return definition;
    }

    public int skillLevel() {
        return skillLevel;
    }

    public Location origin() {
        return origin;
    }

    public List<LivingEntity> targets() {
        return targets;
    }

    public Map<String, Double> variables() {
        return variables;
    }

    public Services services() {
        return services;
    }

    /** Display name for logging and messages — the player's name for players. */
    public String casterName() {
        Player player = casterPlayer();
        // Non-player casters fall back to the entity's own name, so this never needs a null check
        // on the caster side.
        return player != null ? player.getName() : caster.getName();
    }

    /**
     * Evaluate a formula against this cast's variables, falling back to a
     * default rather than throwing — a malformed formula must never break a
     * cast mid-flight.
     */
    public double evaluate(String formula, double fallback) {
        // A null or blank formula returns early and never reaches the evaluator. Optional knobs
        // can be left empty in config.
        if (formula == null || formula.isBlank()) {
            return fallback;
        }
        // Any evaluation failure yields the fallback instead of an exception. Example:
        // evaluate("bad(", 5.0) returns 5.0.
        return ExpressionEvaluator.evaluateOrDefault(formula, variables, fallback);
    }

    /** Derive a new context anchored at a different point with different targets. */
    public CastContext withTargets(Location newOrigin, List<LivingEntity> newTargets) {
        // The derived context shares the same variables map, so every formula in the cast still
        // sees identical inputs, and any write through one context shows in the other.
        return new CastContext(caster, profile, definition, skillLevel, newOrigin, newTargets, variables, services);
    }

    /** Handles to the platform services effects may use. */
    public record Services(
            Plugin plugin,
            MessageService messages,
            StatService stats,
            TaskService tasks,
            ProfileService profiles,
            DamageEngine damage,
            SummonManager summons,
            MobService mobs
    ) {
    }
}
