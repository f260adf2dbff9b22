/*
 * Turns one quests.yml section into an immutable QuestDefinition, preferring defaults and warnings
 * to failure. A missing section yields null, an unknown quest type falls back to SIDE, and an
 * unknown objective type drops only that objective. The rewards section goes to a LootTableLoader
 * that shares this logger, and objectives are read in file order with indices that match the
 * player's saved progress counters.
 */
package com.garvevel.quest;

import com.garvevel.boss.LootTableLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Parses {@code quests.yml} entries into {@link QuestDefinition}s, validating as it goes. */
public final class QuestDefinitionLoader {

    private final Logger logger;
    private final LootTableLoader lootLoader;

    public QuestDefinitionLoader(Logger logger) {
        this.logger = logger;
        this.lootLoader = new LootTableLoader(logger);
    }

    /** Returns null for an empty entry. */
    public QuestDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("quests.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // id must be non-null; the lower-cased key is used for the record and for every warning
        // after this point.
        String key = id.toLowerCase(Locale.ROOT);

        String rawType = section.getString("type", "side");
        QuestType type = QuestType.byId(rawType).orElse(null);
        if (type == null) {
            logger.warning("Quest '" + key + "' names unknown type '" + rawType + "'; side is used.");
            type = QuestType.SIDE;
        }
        // matchMaterial gives null for an unknown name, which the constructor call below replaces
        // with BOOK.
        Material icon = Material.matchMaterial(section.getString("icon", "BOOK"));

        // Prerequisites are lower-cased so they match registry keys.
        List<String> requires = new ArrayList<>();
        for (String required : section.getStringList("requires")) {
            requires.add(required.trim().toLowerCase(Locale.ROOT));
        }

        // required-level is raised to at least 1 and rewards.skill-points to at least 0, so a
        // value of -5 in the file becomes 1 and 0.
        return new QuestDefinition(
                key,
                section.getString("display-name", key),
                section.getStringList("description"),
                icon == null ? Material.BOOK : icon,
                type,
                Math.max(1, section.getInt("required-level", 1)),
                section.getStringList("classes"),
                List.copyOf(requires),
                readObjectives(key, section.getConfigurationSection("objectives")),
                section.getBoolean("auto-accept", false),
                lootLoader.load(key, section.getConfigurationSection("rewards")),
                Math.max(0, section.getInt("rewards.skill-points", 0)),
                section.getStringList("rewards.commands"),
                section.getBoolean("announce-completion", true),
                section.getBoolean("enabled", true));
    }

    private List<QuestObjective> readObjectives(String questId, ConfigurationSection section) {
        List<QuestObjective> objectives = new ArrayList<>();
        if (section == null) {
            return objectives;
        }
        // Keys are taken in the order they appear in the section, and that order fixes each
        // objective's index.
        for (String objectiveKey : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(objectiveKey);
            // A key holding a plain value rather than a nested section is skipped without a
            // warning.
            if (node == null) {
                continue;
            }
            String rawType = node.getString("type");
            ObjectiveType type = ObjectiveType.byId(rawType).orElse(null);
            if (type == null) {
                logger.warning("Quest '" + questId + "' objective '" + objectiveKey + "' names unknown type '"
                        + rawType + "' and was skipped.");
                continue;
            }
            // The index is the count of objectives already kept, not the position of the key. If
            // the second of three entries is skipped, the third gets index 1 and uses counter 1 of
            // QuestProgress. amount is raised to at least 1.
            objectives.add(new QuestObjective(
                    objectives.size(),
                    type,
                    node.getString("target", "*"),
                    Math.max(1, node.getInt("amount", 1)),
                    node.getString("description", ""),
                    node.getBoolean("hidden", false)));
        }
        return List.copyOf(objectives);
    }
}
