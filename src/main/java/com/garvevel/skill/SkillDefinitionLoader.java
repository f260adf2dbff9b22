/*
 * Turns one skills.yml section per call into an immutable SkillDefinition. It lowercases ids, the
 * tree, classes and prerequisites, clamps the integer settings, and checks every numeric formula
 * against a sample variable set before keeping it. Effect lists are handed to EffectFactory. A
 * missing section or an unrecognised type returns null after a warning. Other problems, such as a
 * bad icon, cost resource or stat, or an invalid formula, are logged and replaced with a fallback
 * so the skill still loads.
 */
package com.garvevel.skill;

import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.resource.ResourceType;
import com.garvevel.skill.effect.EffectFactory;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parses {@code skills.yml} into {@link SkillDefinition}s.
 *
 * Validation happens here, at load time. Problems are reported to the console:
 * unusable entries are skipped, unknown icons fall back to paper and invalid
 * formulas are replaced with {@code "0"}.
 */
public final class SkillDefinitionLoader {

    private final Logger logger;
    private final EffectFactory effects;

    public SkillDefinitionLoader(Logger logger) {
        this.logger = logger;
        // The factory shares this logger, so problems found while building effects are reported to
        // the same console output.
        this.effects = new EffectFactory(logger);
    }

    /**
     * Parse one skill entry. Returns {@code null} when the entry is unusable,
     * after reporting why.
     */
    public SkillDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("skills.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // Lowercasing the id keeps it consistent with the lowercased prerequisite ids collected
        // below.
        String skillId = id.toLowerCase(Locale.ROOT);

        // A missing type defaults to "active". Only a value that SkillType does not recognise
        // causes the entry to be skipped.
        SkillType type = SkillType.byId(section.getString("type", "active")).orElse(null);
        if (type == null) {
            logger.warning("Skill '" + skillId + "' has an unknown type and was skipped.");
            return null;
        }

        // Unlike the type, an unrecognised target mode falls back to SELF without logging
        // anything.
        TargetMode targetMode = TargetMode.byId(section.getString("target", "self")).orElse(TargetMode.SELF);

        Material icon = Material.matchMaterial(section.getString("icon", "PAPER"));
        if (icon == null) {
            logger.warning("Skill '" + skillId + "' names an unknown icon material; using PAPER.");
            icon = Material.PAPER;
        }

        // One sample map is built per skill and reused for every formula checked below.
        Map<String, Double> sample = sampleVariables();

        // Class ids are stored lowercased because SkillDefinition.isAvailableTo lowercases the
        // queried class before testing membership.
        Set<String> classes = new HashSet<>();
        for (String entry : section.getStringList("classes")) {
            classes.add(entry.toLowerCase(Locale.ROOT));
        }

        List<String> prerequisites = new ArrayList<>();
        for (String entry : section.getStringList("requires")) {
            prerequisites.add(entry.toLowerCase(Locale.ROOT));
        }

        // Clamps apply here: max-level and required-level are at least 1 and skill-point-cost at
        // least 0, so max-level 0 loads as 1. The projectile name is kept unvalidated and is
        // resolved at launch time. The cone angle defaults to 90.
        return new SkillDefinition(
                skillId,
                section.getString("display-name", skillId),
                section.getStringList("description"),
                icon,
                section.getInt("model-data", 0),
                type,
                targetMode,
                section.getString("tree", "general").toLowerCase(Locale.ROOT),
                Set.copyOf(classes),
                Math.max(1, section.getInt("max-level", 1)),
                Math.max(1, section.getInt("required-level", 1)),
                List.copyOf(prerequisites),
                Math.max(0, section.getInt("skill-point-cost", 1)),
                section.getString("permission", ""),
                validated(skillId, "cooldown", section.getString("cooldown", "0"), sample),
                readCosts(skillId, section.getConfigurationSection("cost"), sample),
                validated(skillId, "range", section.getString("range", "0"), sample),
                validated(skillId, "radius", section.getString("radius", "0"), sample),
                validated(skillId, "cone-angle", section.getString("cone-angle", "90"), sample),
                section.getBoolean("friendly-fire", true),
                section.getString("projectile", "SNOWBALL"),
                validated(skillId, "projectile-speed",
                        section.getString("projectile-speed", "1.6"), sample),
                effects.build(skillId, section.getList("effects")),
                readStatFormulas(skillId, section.getConfigurationSection("stats"), "stats", sample),
                readStatFormulas(skillId, section.getConfigurationSection("multipliers"), "multipliers", sample),
                section.getInt("menu-slot", -1),
                section.getBoolean("enabled", true)
        );
    }

    /**
     * Read the {@code cost:} block into a resource-to-formula map. Cost keys are
     * resource ids.
     */
    private Map<ResourceType, String> readCosts(
            String skillId,
            ConfigurationSection section,
            Map<String, Double> sample
    ) {
        // Starts from an EnumMap and returns an immutable copy. A missing cost block yields an
        // empty map.
        Map<ResourceType, String> costs = new EnumMap<>(ResourceType.class);
        if (section == null) {
            return Map.copyOf(costs);
        }
        for (String key : section.getKeys(false)) {
            ResourceType resource = ResourceType.byId(key).orElse(null);
            if (resource == null) {
                logger.warning("Skill '" + skillId + "' declares a cost in unknown resource '" + key + "'.");
                continue;
            }
            String formula = section.getString(key, "0");
            // Cost keys that do not name a resource are skipped after a warning. Recognised ones
            // keep their formula only if it is valid, otherwise "0".
            costs.put(resource, validated(skillId, "cost." + key, formula, sample));
        }
        return Map.copyOf(costs);
    }

    private Map<Stat, String> readStatFormulas(
            String skillId,
            ConfigurationSection section,
            String label,
            Map<String, Double> sample
    ) {
        Map<Stat, String> formulas = new EnumMap<>(Stat.class);
        if (section == null) {
            return Map.copyOf(formulas);
        }
        for (String key : section.getKeys(false)) {
            Stat stat = Stat.byId(key).orElse(null);
            if (stat == null) {
                logger.warning("Skill '" + skillId + "' declares " + label + " for unknown stat '" + key + "'.");
                continue;
            }
            String formula = section.getString(key, "");
            // Blank stat formulas are left out of the map entirely, whereas a blank cost formula
            // is stored as "0".
            if (formula == null || formula.isBlank()) {
                continue;
            }
            formulas.put(stat, validated(skillId, label + "." + key, formula, sample));
        }
        return Map.copyOf(formulas);
    }

    /**
     * Accept a formula only when it is valid against the sample variables.
     * An invalid formula is reported and replaced with {@code "0"}.
     */
    private String validated(String skillId, String field, String formula, Map<String, Double> sample) {
        // Blank input becomes "0" silently. Only a non-blank formula that fails validation is
        // logged.
        if (formula == null || formula.isBlank()) {
            return "0";
        }
        // Validity is judged only against the sample variables, so a formula using an identifier
        // absent from the sample is rejected and replaced.
        if (ExpressionEvaluator.isValid(formula, sample)) {
            return formula;
        }
        logger.severe("Skill '" + skillId + "' has an invalid formula in '" + field
                + "'; it will evaluate to 0: " + formula);
        return "0";
    }

    /**
     * A sample variable set used for validation only — real values are supplied
     * per cast. Every known identifier must be present or validation would
     * reject legitimate formulas.
     */
    public static Map<String, Double> sampleVariables() {
        // Level identifiers are 1 and every stat id is 0. Each identifier that formulas may
        // legitimately reference has to be put here, or those formulas fail validation.
        Map<String, Double> sample = new HashMap<>();
        sample.put("level", 1.0);
        sample.put("player_level", 1.0);
        sample.put("max_level", 1.0);
        for (Stat stat : Stat.values()) {
            sample.put(stat.id(), 0.0);
        }
        return sample;
    }
}
