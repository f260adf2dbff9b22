/*
 * Turns one bosses.yml section into a BossDefinition. It returns null with a warning when the
 * section is missing or the entity type is unusable. Numbers are clamped to floors and ceilings
 * rather than rejected, so a bad value still yields a boss. Phases are read from the phases
 * subsection, sorted by threshold from highest down and renumbered. When there are none, one
 * default phase is built from the top-level abilities keys. Loot parsing goes to a LootTableLoader
 * that shares the same logger.
 */
package com.garvevel.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/** Parses {@code bosses.yml} into {@link BossDefinition}s, validating as it goes. */
public final class BossDefinitionLoader {

    private final Logger logger;
    private final LootTableLoader lootLoader;

    public BossDefinitionLoader(Logger logger) {
        this.logger = logger;
        this.lootLoader = new LootTableLoader(logger);
    }

    public BossDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("bosses.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // Ids are lower-cased, so entries differing only by case map to the same id; the default
        // display name uses the lower-cased key.
        String key = id.toLowerCase(Locale.ROOT);

        // A missing entity key falls back to ZOMBIE.
        EntityType entityType = resolveEntity(section.getString("entity", "ZOMBIE"));
        if (entityType == null) {
            logger.warning("Boss '" + key + "' names an unspawnable entity and was skipped.");
            return null;
        }

        double maxHealth = Math.max(1.0D, section.getDouble("health", 200.0D));
        List<BossPhase> phases = readPhases(key, section.getConfigurationSection("phases"));
        // An empty or absent phases section leaves the boss with one default phase, so its
        // definition always has at least one phase.
        if (phases.isEmpty()) {
            phases = List.of(defaultPhase(section));
        }

        // Clamping notes: knockback resistance is held to 0..1, and the aggro decay retained
        // fraction to 0.5..1, where 1 means no decay. The bar range is at least 8, and the enrage
        // multiplier at least 1 so enraging never weakens the boss. Zero enrage seconds or zero
        // leash radius turns those features off.
        return new BossDefinition(
                key,
                section.getString("display-name", key),
                entityType,
                Math.max(1, section.getInt("level", 1)),
                maxHealth,
                Math.max(0.0D, section.getDouble("attack-damage", 10.0D)),
                Math.max(0.0D, section.getDouble("armor", 0.0D)),
                Math.max(0.01D, section.getDouble("movement-speed", 0.25D)),
                Math.min(1.0D, Math.max(0.0D, section.getDouble("knockback-resistance", 0.6D))),
                section.getBoolean("remove-when-far-away", false),
                section.getBoolean("glowing", false),
                phases,
                lootLoader.load(key, section.getConfigurationSection("loot")),
                section.getBoolean("boss-bar.enabled", true),
                Math.max(8.0D, section.getDouble("boss-bar.range", 60.0D)),
                Math.min(1.0D, Math.max(0.5D, section.getDouble("aggro.decay-per-tick", 0.98D))),
                Math.max(0.0D, section.getDouble("aggro.healing-threat-multiplier", 0.5D)),
                Math.max(0.0D, section.getDouble("aggro.taunt-margin", 500.0D)),
                Math.max(0, section.getInt("enrage.after-seconds", 0)),
                Math.max(1.0D, section.getDouble("enrage.damage-multiplier", 1.5D)),
                Math.max(0.0D, section.getDouble("leash-radius", 40.0D)),
                Math.max(0, section.getInt("despawn-after-seconds-idle", 300)),
                section.getStringList("spawn.broadcast"),
                section.getString("spawn.sound", "entity.wither.spawn"),
                section.getStringList("defeat.broadcast"),
                section.getString("defeat.sound", "ui.toast.challenge_complete"),
                section.getBoolean("enabled", true));
    }

    private EntityType resolveEntity(String raw) {
        try {
            // The name must parse and the type must be both spawnable and alive. An unknown name
            // throws IllegalArgumentException and also ends as null.
            EntityType type = EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return type.isSpawnable() && type.isAlive() ? type : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private BossPhase defaultPhase(ConfigurationSection section) {
        // The default phase has a full-health threshold, neutral multipliers, no summons,
        // broadcast or sound, a red bar and no enrage; its ability interval has a floor of half a
        // second.
        return new BossPhase(
                0,
                "Phase 1",
                1.0D,
                section.getStringList("abilities"),
                Math.max(0.5D, section.getDouble("ability-interval-seconds", 6.0D)),
                1.0D, 1.0D, 1.0D,
                List.of(), List.of(), "", BarColor.RED, false);
    }

    private List<BossPhase> readPhases(String bossId, ConfigurationSection section) {
        List<BossPhase> result = new ArrayList<>();
        if (section == null) {
            return result;
        }
        // Keys are walked in configuration order; values under phases that are not sections are
        // skipped without a warning.
        for (String key : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(key);
            if (node == null) {
                continue;
            }
            // Accept the phase's threshold either as health-above or as
            // at-health-fraction. health-above wins when both are set.
            double threshold = node.getDouble("health-above", -1.0D) >= 0.0D
                    ? node.getDouble("health-above")
                    : node.getDouble("at-health-fraction", 1.0D);
            // The threshold is clamped to 0..1. The index given here is provisional and replaced
            // after sorting. A negative health-above counts as unset and falls through to
            // at-health-fraction.
            result.add(new BossPhase(
                    result.size(),
                    node.getString("name", key),
                    Math.min(1.0D, Math.max(0.0D, threshold)),
                    node.getStringList("abilities"),
                    Math.max(0.5D, node.getDouble("ability-interval-seconds", 6.0D)),
                    Math.max(0.0D, node.getDouble("damage-multiplier", 1.0D)),
                    Math.max(0.0D, node.getDouble("defense-multiplier", 1.0D)),
                    Math.max(0.1D, node.getDouble("speed-multiplier", 1.0D)),
                    node.getStringList("summons"),
                    node.getStringList("broadcast"),
                    node.getString("sound", ""),
                    barColor(bossId, node.getString("bar-color", "RED")),
                    node.getBoolean("enrage", false)));
        }
        // Order phases from the highest threshold down and renumber them.
        result.sort(Comparator.comparingDouble(BossPhase::healthThreshold).reversed());
        // Fresh phases are built so each index matches its sorted position. Thresholds 0.3, 1.0,
        // 0.6 in file order become indexes 2, 0, 1. List.sort is stable, so equal thresholds keep
        // their file order.
        List<BossPhase> reindexed = new ArrayList<>(result.size());
        for (int i = 0; i < result.size(); i++) {
            BossPhase phase = result.get(i);
            reindexed.add(new BossPhase(i, phase.name(), phase.healthThreshold(),
                    phase.abilities(), phase.abilityIntervalSeconds(),
                    phase.damageMultiplier(), phase.defenseMultiplier(), phase.speedMultiplier(),
                    phase.summons(), phase.onEnterBroadcast(), phase.onEnterSound(),
                    phase.barColor(), phase.enrage()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(reindexed);
    }

    private BarColor barColor(String bossId, String name) {
        try {
            // An unknown colour name logs a warning naming the boss and falls back to RED.
            return BarColor.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Boss '" + bossId + "' names an unknown boss bar colour '" + name + "'.");
            return BarColor.RED;
        }
    }
}
