/*
 * Turns each mobs.yml entry into a MobDefinition, filling in defaults and clamping distances, and
 * logs a warning for each problem it finds. load handles one entry and returns null only when the
 * section or entity is unusable. Formula, icon and equipment problems either only warn or fall
 * back to a default, so the definition is still returned. validateAbilities is a separate pass
 * over a finished registry, checking skills through a caller-supplied predicate. filterEnabled
 * then drops disabled definitions.
 */
package com.garvevel.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;

/** Converts the mobs.yml tree into immutable entity definitions. */
public final class MobDefinitionLoader {
    private final Logger logger;

    public MobDefinitionLoader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns null when the entry has no section, or names an entity type that is unknown or
     * cannot be spawned alive, so callers must skip null results. The id is lower-cased, so
     * "Zombie_Knight" and "zombie_knight" give the same id.
     */
    public MobDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("mobs.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        String mobId = id.toLowerCase(Locale.ROOT);
        EntityType entityType;
        try {
            // A missing entity key falls back to ZOMBIE; the name is trimmed and upper-cased, so "
            // skeleton " matches SKELETON.
            entityType = EntityType.valueOf(section.getString("entity", "ZOMBIE").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Mob '" + mobId + "' names an unknown entity and was skipped.");
            return null;
        }
        if (!entityType.isSpawnable() || !entityType.isAlive()) {
            logger.warning("Mob '" + mobId + "' names an entity that cannot be spawned alive.");
            return null;
        }
        // Clamps keep timers and distances usable: an ability interval of 0.5 becomes 1.0 seconds,
        // follow distance is at least 2, and leash distance is at least 8. An unrecognised
        // behavior falls back to DEFENSIVE.
        MobDefinition definition = new MobDefinition(
                mobId, section.getString("display-name", mobId), entityType,
                section.getString("level", "owner_level"),
                section.getString("stats.health", "20"),
                section.getString("stats.damage", "4"),
                section.getString("stats.armor", "0"),
                section.getString("stats.movement-speed", "0.25"),
                section.getString("stats.knockback-resistance", "0"),
                readEquipment(mobId, section.getConfigurationSection("equipment")),
                section.getStringList("abilities"),
                Math.max(1.0D, section.getDouble("ability-interval-seconds", 8.0D)),
                section.getStringList("potion-effects"),
                section.getBoolean("baby", false), section.getBoolean("glowing", false),
                section.getBoolean("silent", false), section.getBoolean("show-name", true),
                BehaviorMode.byId(section.getString("behavior", "defensive")).orElse(BehaviorMode.DEFENSIVE),
                Math.max(2.0D, section.getDouble("follow-distance", 4.0D)),
                Math.max(8.0D, section.getDouble("leash-distance", 32.0D)),
                section.getString("spawn-sound", ""), section.getString("spawn-particle", ""),
                icon(mobId, section.getString("icon", "")), section.getBoolean("enabled", true));
        // A formula problem only logs a warning, and the definition is returned either way.
        validateFormulas(definition);
        return definition;
    }

    private void validateFormulas(MobDefinition definition) {
        // Fixed sample values for each listed variable let a well-formed formula be evaluated;
        // owner_level * 2, for example, gives 60 here.
        Map<String, Double> probe = Map.of(
                "owner_level", 30.0D, "owner_max_health", 200.0D, "owner_attack_damage", 50.0D,
                "owner_armor", 40.0D, "owner_intelligence", 60.0D, "owner_strength", 60.0D,
                "skill_level", 3.0D, "summon_level", 30.0D, "level", 30.0D);
        List<FormulaField> fields = List.of(
                new FormulaField("level", definition.levelFormula()),
                new FormulaField("stats.health", definition.healthFormula()),
                new FormulaField("stats.damage", definition.damageFormula()),
                new FormulaField("stats.armor", definition.armorFormula()),
                new FormulaField("stats.movement-speed", definition.movementSpeedFormula()),
                new FormulaField("stats.knockback-resistance", definition.knockbackResistanceFormula()));
        for (var field : fields) {
            // When evaluation returns exactly this fallback value, the formula is reported as
            // unreadable.
            double sentinel = -424242.0D;
            if (definition.resolve(field.formula(), probe, sentinel) == sentinel) {
                logger.warning("Mob '" + definition.id() + "' has an unreadable formula for " + field.name()
                        + ": '" + field.formula() + "'");
            }
        }
    }

    private Material icon(String mobId, String configured) {
        // A blank or missing icon uses a skeleton skull without any warning; only a name that
        // matches no material is logged.
        if (configured.isBlank()) {
            return Material.SKELETON_SKULL;
        }
        Material material = Material.matchMaterial(configured);
        if (material == null) {
            logger.warning("Mob '" + mobId + "' names an unknown icon material '" + configured + "'.");
            return Material.SKELETON_SKULL;
        }
        return material;
    }

    private Map<EquipmentSlot, String> readEquipment(String mobId, ConfigurationSection section) {
        Map<EquipmentSlot, String> equipment = new LinkedHashMap<>();
        if (section == null) {
            // An absent equipment section yields an empty immutable map, so hasEquipment is false.
            return Map.copyOf(equipment);
        }
        for (String key : section.getKeys(false)) {
            EquipmentSlot slot;
            try {
                // Slot keys are matched case-insensitively, so "Head" and "HEAD" map to the same
                // slot and the later key replaces the earlier entry.
                slot = EquipmentSlot.valueOf(key.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                logger.warning("Mob '" + mobId + "' names an unknown equipment slot '" + key + "'.");
                continue;
            }
            String material = section.getString(key, "");
            if (Material.matchMaterial(material) == null) {
                logger.warning("Mob '" + mobId + "' equipment slot " + key + " names an unknown material '" + material + "'.");
                continue;
            }
            // Stores the canonical enum name, so diamond_sword is saved as DIAMOND_SWORD; a bad
            // slot or material is skipped without failing the whole mob.
            equipment.put(slot, Material.matchMaterial(material).name());
        }
        return Map.copyOf(equipment);
    }

    /** Warns about abilities that name no known skill. */
    public void validateAbilities(Map<String, MobDefinition> registry, Predicate<String> skillExists) {
        // Only warns: a definition with an unknown ability stays in the registry.
        for (MobDefinition definition : registry.values()) {
            for (String ability : definition.abilities()) {
                if (!skillExists.test(ability)) {
                    logger.warning("Mob '" + definition.id() + "' references unknown skill '" + ability + "'; it will never cast it.");
                }
            }
        }
    }

    /**
     * Keeps the input order and returns an immutable list. The input must hold no nulls, so null
     * results from load have to be removed first.
     */
    public List<MobDefinition> filterEnabled(List<MobDefinition> definitions) {
        List<MobDefinition> enabled = new ArrayList<>();
        for (MobDefinition definition : definitions) {
            if (definition.enabled()) {
                enabled.add(definition);
            }
        }
        return List.copyOf(enabled);
    }
}
