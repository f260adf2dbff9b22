/*
 * Immutable boss blueprint holding stats, phases, loot, bar, aggro, enrage, leash and broadcast
 * settings, with helpers that select a phase by health ratio or by clamped index. phaseFor depends
 * on list order, which the loader sorts from the highest threshold down.
 */
package com.garvevel.boss;

import java.util.List;

import org.bukkit.entity.EntityType;

/**
 * Immutable blueprint for a boss, loaded from {@code bosses.yml}; a live boss is
 * represented by a {@link BossInstance}.
 */
public record BossDefinition(
        String id,
        String displayName,
        EntityType entityType,
        int level,
        double maxHealth,
        double attackDamage,
        double armor,
        double movementSpeed,
        double knockbackResistance,
        boolean removeWhenFarAway,
        boolean glowing,
        List<BossPhase> phases,
        LootTable loot,
        boolean showBossBar,
        double bossBarRange,
        double aggroDecayPerTick,
        double healingThreatMultiplier,
        double tauntMargin,
        int enrageAfterSeconds,
        double enrageDamageMultiplier,
        double leashRadius,
        int despawnAfterSecondsIdle,
        List<String> spawnBroadcast,
        String spawnSound,
        List<String> defeatBroadcast,
        String defeatSound,
        boolean enabled) {

    /** The last phase in order whose threshold is reached at the given health ratio. */
    public BossPhase phaseFor(double healthFraction) {
        // Starting from the first phase means a ratio that reaches no threshold still yields a
        // phase; null comes back only for an empty list.
        BossPhase current = phases.isEmpty() ? null : phases.get(0);
        // Each reached phase overwrites current, so the last reached one in list order wins.
        for (BossPhase phase : phases) {
            if (phase.isReachedAt(healthFraction)) {
                current = phase;
            }
        }
        return current;
    }

    public BossPhase phase(int index) {
        if (phases.isEmpty()) {
            return null;
        }
        // Out-of-range indexes are clamped: with three phases, index 5 gives phase 2 and index -1
        // gives phase 0.
        return phases.get(Math.max(0, Math.min(phases.size() - 1, index)));
    }

    public int phaseCount() {
        return phases.size();
    }

    /**
     * Zero disables the enrage timer, as does a zero leash radius for leashing below.
     */
    public boolean hasEnrageTimer() {
        return enrageAfterSeconds > 0;
    }

    public boolean isLeashed() {
        return leashRadius > 0.0D;
    }
}
