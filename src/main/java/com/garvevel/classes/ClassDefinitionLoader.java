/*
 * Builds one RPGClass from a classes.yml section, replacing bad values with defaults and logging
 * each problem instead of throwing; only a missing section gives null. Stat and multiplier
 * formulas are checked against a sample variable map built once per class, equipment ids are
 * normalised to trimmed lower case, and the starter kit is read from a raw list of maps whose
 * values pass through the small static converters at the bottom. The maps, sets and kit list built
 * here are handed over as immutable copies.
 */
package com.garvevel.classes;

import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.resource.ResourceType;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parses {@code classes.yml} entries into {@link RPGClass}es.
 *
 * <p>Problems are reported to the console: an unusable entry is skipped, an
 * unknown icon falls back to paper, an unknown resource to mana, an invalid
 * formula becomes {@code "0"} and a starter item with an unknown material is
 * left out of the kit.
 */
public final class ClassDefinitionLoader {

    /**
     * Receives every warning and error; each message names the class so the faulty entry can be
     * found.
     */
    private final Logger logger;

    public ClassDefinitionLoader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Parse one class entry. Returns {@code null} when the entry is unusable,
     * after reporting why.
     */
    public RPGClass load(String key, ConfigurationSection section) {
        if (section == null) {
            logger.warning("classes.yml entry '" + key + "' is empty and was skipped.");
            // The only null return; every other problem below is repaired with a default and the
            // class is still built.
            return null;
        }
        // Lower case, because ClassService.byId lower-cases every lookup.
        String classId = key.toLowerCase(Locale.ROOT);

        // matchMaterial resolves names such as PAPER or paper; a name it cannot resolve gives null
        // and triggers the fallback.
        Material icon = Material.matchMaterial(section.getString("icon", "PAPER"));
        if (icon == null) {
            logger.warning("Class '" + classId + "' names an unknown icon material; using PAPER.");
            icon = Material.PAPER;
        }

        // An unknown resource id yields an empty Optional, turned into null for the check below.
        ResourceType resource = ResourceType.byId(section.getString("resource", "mana")).orElse(null);
        if (resource == null) {
            logger.warning("Class '" + classId + "' names an unknown resource; using mana.");
            resource = ResourceType.MANA;
        }

        // Class formulas see exactly what ClassService.variablesFor provides.
        Map<String, Double> sample = new HashMap<>();
        // Sample values used only to check formulas at load: level and max_level as 1, every stat
        // id as 0. Built once and shared by both readStatFormulas calls.
        sample.put("level", 1.0);
        sample.put("max_level", 1.0);
        for (Stat stat : Stat.values()) {
            sample.put(stat.id(), 0.0);
        }

        // Clamps: required-level is at least 1 and change-cost at least 0; skill-tree defaults to
        // the class id and is lower-cased like it; menu-slot is -1 when unset and enabled defaults
        // to true.
        return new RPGClass(
                classId,
                section.getString("display-name", classId),
                section.getStringList("description"),
                icon,
                section.getInt("model-data", 0),
                Math.max(1, section.getInt("required-level", 1)),
                section.getString("permission", ""),
                Math.max(0.0, section.getDouble("change-cost", 0.0)),
                resource,
                section.getString("skill-tree", classId).toLowerCase(Locale.ROOT),
                section.getStringList("playstyle"),
                readStatFormulas(classId, section.getConfigurationSection("stats"), "stats", sample),
                readStatFormulas(classId, section.getConfigurationSection("multipliers"), "multipliers", sample),
                new EquipmentProfile(readIds(section.getStringList("equipment.armor")),
                        readIds(section.getStringList("equipment.weapons"))),
                readKit(classId, section.getList("starter-kit")),
                section.getInt("menu-slot", -1),
                section.getBoolean("enabled", true));
    }

    /**
     * Unknown stat keys are warned about and skipped, blank formulas are dropped silently, and a
     * formula that fails validation is stored as the constant 0 so the stat still has an entry.
     */
    private Map<Stat, String> readStatFormulas(String classId, ConfigurationSection section, String label,
            Map<String, Double> sample) {
        Map<Stat, String> formulas = new EnumMap<>(Stat.class);
        if (section == null) {
            // An absent section gives an empty map, never null.
            return Map.copyOf(formulas);
        }
        for (String key : section.getKeys(false)) {
            Stat stat = Stat.byId(key).orElse(null);
            if (stat == null) {
                logger.warning("Class '" + classId + "' declares " + label + " for unknown stat '" + key + "'.");
                continue;
            }
            // An explicit empty or null value is treated the same as an absent one by the blank
            // check below.
            String formula = section.getString(key, "");
            if (formula == null || formula.isBlank()) {
                continue;
            }
            if (!ExpressionEvaluator.isValid(formula, sample)) {
                logger.severe("Class '" + classId + "' has an invalid formula in '" + label + "." + key
                        + "'; it will evaluate to 0: " + formula);
                formula = "0";
            }
            formulas.put(stat, formula);
        }
        return Map.copyOf(formulas);
    }

    /**
     * Ids differing only by case or surrounding spaces collapse into one, e.g. " Iron" and "iron";
     * Set.copyOf does not keep the LinkedHashSet's order.
     */
    private static Set<String> readIds(List<String> entries) {
        Set<String> ids = new LinkedHashSet<>();
        for (String entry : entries) {
            ids.add(entry.trim().toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(ids);
    }

    /** Reads the {@code starter-kit:} list; each element is a map describing one item. */
    private List<StarterItem> readKit(String classId, List<?> raw) {
        List<StarterItem> kit = new ArrayList<>();
        if (raw == null) {
            return List.copyOf(kit);
        }
        // Counted before the type check so warnings number items as they appear in the file,
        // skipped ones included.
        int index = 0;
        for (Object element : raw) {
            index++;
            if (!(element instanceof Map<?, ?> entry)) {
                logger.warning("Class '" + classId + "' starter item #" + index + " is not a map and was skipped.");
                continue;
            }
            // A missing material key becomes the text "null", which matchMaterial does not
            // resolve, so the item is skipped with the same warning.
            Material material = Material.matchMaterial(String.valueOf(entry.get("material")));
            if (material == null) {
                logger.warning("Class '" + classId + "' starter item #" + index
                        + " names an unknown material and was skipped.");
                continue;
            }
            // Kept as null when absent rather than letting String.valueOf turn it into the text
            // "null".
            Object name = entry.get("name");
            // Amount is at least 1, model-data defaults to 0 and slot to -1; unbreakable is true
            // only for true or the text "true" in any case, so an absent key gives false.
            kit.add(new StarterItem(
                    material,
                    Math.max(1, integer(entry.get("amount"), 1)),
                    name == null ? null : String.valueOf(name),
                    strings(entry.get("lore")),
                    enchantments(entry.get("enchantments")),
                    integer(entry.get("model-data"), 0),
                    Boolean.parseBoolean(String.valueOf(entry.get("unbreakable"))),
                    integer(entry.get("slot"), -1)));
        }
        return List.copyOf(kit);
    }

    /**
     * Any value that is not a list, including a single string, gives an empty list; each element
     * becomes text through String.valueOf.
     */
    private static List<String> strings(Object value) {
        List<String> lines = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object line : list) {
                lines.add(String.valueOf(line));
            }
        }
        return List.copyOf(lines);
    }

    /**
     * Keys are kept as text and a level that is not a whole number becomes 1; Map.copyOf does not
     * keep the LinkedHashMap's order.
     */
    private static Map<String, Integer> enchantments(Object value) {
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, level) -> enchantments.put(String.valueOf(key), integer(level, 1)));
        }
        return Map.copyOf(enchantments);
    }

    /**
     * Numbers are truncated by intValue, so 2.7 gives 2; text is trimmed and parsed, so " 5 "
     * gives 5, while "2.7", "abc" or null give the fallback.
     */
    private static int integer(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
