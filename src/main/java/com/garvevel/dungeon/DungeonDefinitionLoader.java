/*
 * Turns one dungeons.yml entry into an immutable DungeonDefinition, clamping numbers into usable
 * ranges and logging each part it cannot use. load() reads the base settings and builds the
 * per-difficulty tiers. It then hands arenas and stages to readArenas and readStages, which both
 * parse positions through vector(). An entry with no section, no usable arena or no stage yields
 * null instead of a definition. Rewards go through a LootTableLoader built with the same logger.
 */
package com.garvevel.dungeon;

import com.garvevel.boss.LootTableLoader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;

/** Parses {@code dungeons.yml} entries into {@link DungeonDefinition}s, validating as it goes. */
public final class DungeonDefinitionLoader {

    private final Logger logger;
    private final LootTableLoader lootLoader;

    public DungeonDefinitionLoader(Logger logger) {
        this.logger = logger;
        this.lootLoader = new LootTableLoader(logger);
    }

    /** Returns null for an entry that cannot run: empty, without arenas or without stages. */
    public DungeonDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("dungeons.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // The lower-cased id keys the definition and appears in every later warning.
        String key = id.toLowerCase(Locale.ROOT);

        Material icon = Material.matchMaterial(section.getString("icon", "IRON_SWORD"));
        int requiredLevel = Math.max(1, section.getInt("required-level", 1));
        int minimum = Math.max(1, section.getInt("min-party-size", 1));
        // The maximum never drops below the minimum: min 5 with max 3 gives a party size of
        // exactly 5.
        int maximum = Math.max(minimum, section.getInt("max-party-size", 4));
        int lives = Math.max(1, section.getInt("lives", 3));
        // Zero stays as "no time limit", so only negative values are raised to 0.
        int timeLimit = Math.max(0, section.getInt("time-limit-seconds", 0));

        Map<DungeonDifficulty, DungeonDefinition.Tier> difficulties = new EnumMap<>(DungeonDifficulty.class);
        ConfigurationSection tiers = section.getConfigurationSection("difficulties");
        if (tiers == null) {
            // Without a difficulties section every difficulty is supported with the base values.
            for (DungeonDifficulty difficulty : DungeonDifficulty.values()) {
                difficulties.put(difficulty, new DungeonDefinition.Tier(requiredLevel, lives, timeLimit));
            }
        } else {
            // With a difficulties section, only the difficulties it names are supported. A section
            // whose keys are all unknown leaves the map empty, so supports() is false for every
            // difficulty.
            for (String tierId : tiers.getKeys(false)) {
                // byId trims and upper-cases, so " hard " selects HARD.
                DungeonDifficulty difficulty = DungeonDifficulty.byId(tierId).orElse(null);
                if (difficulty == null) {
                    logger.warning("Dungeon '" + key + "' names unknown difficulty '" + tierId + "'.");
                    continue;
                }
                ConfigurationSection tier = tiers.getConfigurationSection(tierId);
                // A tier key holding a plain value instead of a section inherits every base value.
                // Inside a section, each missing value falls back to the base and is clamped the
                // same way.
                difficulties.put(difficulty, tier == null
                        ? new DungeonDefinition.Tier(requiredLevel, lives, timeLimit)
                        : new DungeonDefinition.Tier(
                                Math.max(1, tier.getInt("required-level", requiredLevel)),
                                Math.max(1, tier.getInt("lives", lives)),
                                Math.max(0, tier.getInt("time-limit-seconds", timeLimit))));
            }
        }

        // Arenas are checked before stages, so an entry lacking both logs only the arena warning.
        List<DungeonArena> arenas = readArenas(key, section);
        if (arenas.isEmpty()) {
            logger.warning("Dungeon '" + key + "' has no usable arena and was skipped.");
            return null;
        }
        List<DungeonStage> stages = readStages(key, section.getConfigurationSection("stages"));
        if (stages.isEmpty()) {
            logger.warning("Dungeon '" + key + "' has no stages and was skipped.");
            return null;
        }

        return new DungeonDefinition(
                key,
                section.getString("display-name", key),
                section.getStringList("description"),
                icon == null ? Material.IRON_SWORD : icon,
                requiredLevel,
                minimum,
                maximum,
                lives,
                timeLimit,
                Math.max(0, section.getInt("cooldown-seconds", 0)),
                Math.max(0, section.getInt("countdown-seconds", 5)),
                section.getBoolean("return-on-failure", true),
                Map.copyOf(difficulties),
                List.copyOf(arenas),
                List.copyOf(stages),
                lootLoader.load(key, section.getConfigurationSection("rewards")),
                section.getBoolean("enabled", true));
    }

    private List<DungeonArena> readArenas(String dungeonId, ConfigurationSection section) {
        List<DungeonArena> arenas = new ArrayList<>();
        ConfigurationSection nodes = section.getConfigurationSection("arenas");
        if (nodes == null) {
            return arenas;
        }
        // The entrance is the same in every copy, relative to each arena's origin.
        Vector entrance = vector(dungeonId, section.getString("entrance.offset", "0, 1, 0"));
        float yaw = (float) section.getDouble("entrance.yaw", 0.0D);
        float pitch = (float) section.getDouble("entrance.pitch", 0.0D);
        for (String arenaId : nodes.getKeys(false)) {
            ConfigurationSection node = nodes.getConfigurationSection(arenaId);
            // The world name is kept as written and not checked for being loaded;
            // DungeonArena.isAvailable checks that when the arena is used.
            if (node == null || node.getString("world") == null || node.getString("origin") == null) {
                logger.warning("Dungeon '" + dungeonId + "' arena '" + arenaId + "' needs a world and an origin.");
                continue;
            }
            Vector origin = vector(dungeonId, node.getString("origin"));
            // vector() has already logged the bad origin, so the arena is dropped here without a
            // second warning.
            if (origin == null) {
                continue;
            }
            arenas.add(new DungeonArena(arenaId, node.getString("world"), origin,
                    entrance == null ? new Vector(0, 1, 0) : entrance, yaw, pitch, node.getBoolean("enabled", true)));
        }
        return arenas;
    }

    private List<DungeonStage> readStages(String dungeonId, ConfigurationSection section) {
        List<DungeonStage> stages = new ArrayList<>();
        if (section == null) {
            return stages;
        }
        for (String stageKey : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(stageKey);
            if (node == null) {
                continue;
            }
            // An unreadable offset is logged and treated as (0, 0, 0), which puts the stage at the
            // arena origin.
            Vector offset = vector(dungeonId, node.getString("offset", "0, 0, 0"));
            // The index comes from the list size, not the key, so stages are numbered 0, 1, 2 in
            // getKeys order even when a non-section key between them was skipped. Health
            // multipliers are floored at 0.1 and damage multipliers at 0.
            stages.add(new DungeonStage(
                    stages.size(),
                    node.getString("name", stageKey),
                    DungeonStage.Kind.byId(node.getString("type", "wave")),
                    offset == null ? new Vector(0, 0, 0) : offset,
                    node.getStringList("mobs"),
                    node.getString("boss"),
                    Math.max(0.1D, node.getDouble("mob-health-multiplier", 1.0D)),
                    Math.max(0.0D, node.getDouble("mob-damage-multiplier", 1.0D)),
                    Math.max(0, node.getInt("delay-seconds", 0)),
                    node.getBoolean("checkpoint", false),
                    node.getStringList("broadcast"),
                    node.getString("sound", "")));
        }
        return stages;
    }

    /** Reads "x, y, z"; logs and returns null when it does not parse. */
    private Vector vector(String dungeonId, String raw) {
        // A null value gives zero parts and falls through to the warning. Exactly three
        // comma-separated parts are needed, so "1, 2" and "1, 2, 3, 4" are both rejected. Each
        // part is trimmed before parsing, so "1,2 ,3" reads as (1, 2, 3).
        String[] parts = raw == null ? new String[0] : raw.split(",");
        if (parts.length == 3) {
            try {
                return new Vector(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                        Double.parseDouble(parts[2].trim()));
            } catch (NumberFormatException ignored) {
                // Reported below.
            }
        }
        // Reached both for the wrong number of parts and for a part that is not a number.
        logger.warning("Dungeon '" + dungeonId + "' has an unreadable position '" + raw + "' (expected \"x, y, z\").");
        return null;
    }
}
