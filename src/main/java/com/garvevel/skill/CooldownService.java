/*
 * Keeps each player's cooldowns as absolute end times in wall-clock milliseconds, one map per
 * player keyed by skill id, with the global cooldown stored under a reserved key in the same map.
 * Callers compute a duration with effectiveMillis, store it with set or triggerGlobal, and check
 * it with isReady, remainingMillis or isGlobalReady. Reads drop an expired entry when they see it.
 * start() loads settings and then schedules sweep on a repeating timer to prune whatever reads
 * never touch. stop() discards everything, so cooldowns are never persisted.
 */
package com.garvevel.skill;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.Stat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player, per-skill cooldowns in memory.
 *
 * A background sweep drops expired entries so the maps cannot grow without bound.
 *
 * The cooldown stat scales the wait, capped so it cannot reduce a skill to
 * instant-cast.
 */
public final class CooldownService implements Service, Reloadable {

    /** Synthetic skill id used to track the global cooldown in the same maps. */
    private static final String GLOBAL_KEY = "__global__";

    private final ConfigService configs;
    private final TaskService tasks;

    /**
     * The outer map is keyed by player and the inner map by skill id; each value is the
     * System.currentTimeMillis() moment the cooldown ends, not a remaining duration.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    private long globalCooldownMillis = 500L;
    private double maximumReduction = 0.80;

    public CooldownService(ConfigService configs, TaskService tasks) {
        this.configs = configs;
        this.tasks = tasks;
    }

    @Override
    public void start() {
        reload();
        tasks.timer(this::sweep, 6000L, 6000L);
    }

    @Override
    public void reload() {
        ConfigFile settings = configs.main();
        // Negative settings clamp to 0, and a 0 global cooldown turns off the global gate in
        // isGlobalReady.
        globalCooldownMillis = Math.max(0L, settings.getLong("skills.global-cooldown-millis", 500L));
        // Clamped to the range 0 to 0.95, so at least 5% of a base cooldown always remains; a
        // configured 1.2 becomes 0.95.
        maximumReduction = Math.min(0.95, Math.max(0.0,
                settings.getDouble("skills.maximum-cooldown-reduction", 0.80D)));
    }

    // ----------------------------------------------------------------- reading

    /**
     * Effective cooldown for a player, in milliseconds, after the cooldown stat
     * has been applied.
     */
    public long effectiveMillis(PlayerProfile profile, double baseSeconds) {
        // Only the top is capped, so a negative stat lengthens the wait; e.g. base 10s with a stat
        // of 0.9 and a cap of 0.8 gives 10 × 0.2 = 2000 ms, and the long cast truncates fractions
        // of a millisecond.
        double reduction = Math.min(maximumReduction, profile.stats().get(Stat.COOLDOWN_REDUCTION));
        double seconds = Math.max(0.0, baseSeconds * (1.0 - reduction));
        return (long) (seconds * 1000.0);
    }

    public boolean isReady(UUID playerId, String skillId) {
        return remainingMillis(playerId, skillId) <= 0L;
    }

    public long remainingMillis(UUID playerId, String skillId) {
        Map<String, Long> map = cooldowns.get(playerId);
        if (map == null) {
            return 0L;
        }
        Long endsAt = map.get(skillId);
        if (endsAt == null) {
            return 0L;
        }
        long remaining = endsAt - System.currentTimeMillis();
        // Expired entries are removed as they are read, so lookups also prune the map.
        if (remaining <= 0L) {
            map.remove(skillId);
            return 0L;
        }
        return remaining;
    }

    public double remainingSeconds(UUID playerId, String skillId) {
        return remainingMillis(playerId, skillId) / 1000.0;
    }

    public boolean isGlobalReady(UUID playerId) {
        return globalCooldownMillis <= 0L || isReady(playerId, GLOBAL_KEY);
    }

    // ----------------------------------------------------------------- writing

    public void set(UUID playerId, String skillId, long millis) {
        // Zero or negative durations store nothing, which is also how triggerGlobal behaves when
        // the global cooldown is 0.
        if (millis <= 0L) {
            return;
        }
        // This overwrites any running cooldown for the skill rather than extending it.
        cooldowns.computeIfAbsent(playerId, none -> new ConcurrentHashMap<>())
                .put(skillId, System.currentTimeMillis() + millis);
    }

    /** Start the global cooldown that gates every skill. */
    public void triggerGlobal(UUID playerId) {
        set(playerId, GLOBAL_KEY, globalCooldownMillis);
    }

    public void clear(UUID playerId, String skillId) {
        Map<String, Long> map = cooldowns.get(playerId);
        if (map != null) {
            map.remove(skillId);
        }
    }

    public void clearAll(UUID playerId) {
        cooldowns.remove(playerId);
    }

    /** Snapshot of a player's active cooldowns, for display. */
    public Map<String, Long> active(UUID playerId) {
        Map<String, Long> map = cooldowns.get(playerId);
        // Values in the copy are absolute end times, and entries that expired but were not yet
        // read or swept can still appear.
        return map == null ? Map.of() : Map.copyOf(map);
    }

    // ----------------------------------------------------------------- upkeep

    private void sweep() {
        long now = System.currentTimeMillis();
        // Expired entries are removed first, so players whose maps become empty are dropped by the
        // next line in the same pass.
        for (Map<String, Long> map : cooldowns.values()) {
            map.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    @Override
    public void stop() {
        cooldowns.clear();
    }
}
