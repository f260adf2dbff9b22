package com.garvevel.skill;

/**
 * One step in a skill's cast.
 *
 * A skill is assembled from a list of effects configured in {@code skills.yml},
 * each implementing this contract.
 */
public interface SkillEffect {

    /** The {@code type:} identifier this effect is registered under. */
    String id();

    /**
     * Execute the effect for one cast.
     *
     * @param context everything the effect may read, anchored to the cast
     */
    void apply(CastContext context);
}
