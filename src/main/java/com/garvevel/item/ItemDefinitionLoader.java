/*
 * Turns one items.yml section into an immutable ItemDefinition. Returns null with a warning when
 * the section, material or category is unusable; other odd values fall back to defaults or are
 * clamped. Ids, class names and skill names are lower-cased, and stats are split into rollable
 * ranges and fixed values. Collections are copied into unmodifiable ones before construction.
 */
package com.garvevel.item;

import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/** Reads item definitions from items.yml sections, logging and skipping malformed entries. */
public final class ItemDefinitionLoader {

    private final Logger logger;

    public ItemDefinitionLoader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads one catalogue entry.
     *
     * @return the definition, or {@code null} when the entry is unusable
     */
    public ItemDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("items.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // The lower-cased id is used in log messages and as the definition id, and also serves as
        // the display name when none is given.
        String itemId = id.toLowerCase(Locale.ROOT);

        // A missing material key falls back to STONE; matchMaterial returns null only for names it
        // cannot resolve.
        Material material = Material.matchMaterial(section.getString("material", "STONE"));
        if (material == null) {
            logger.warning("Item '" + itemId + "' names an unknown material and was skipped.");
            return null;
        }
        // A missing category means "material"; byId accepts any case and hyphens.
        Optional<ItemCategory> category = ItemCategory.byId(section.getString("category", "material"));
        if (category.isEmpty()) {
            logger.warning("Item '" + itemId + "' has an unknown category and was skipped.");
            return null;
        }

        // Unlike material and category, an unknown rarity is not logged and quietly becomes
        // COMMON.
        RarityTier baseRarity = RarityTier.byId(section.getString("rarity", "common")).orElse(RarityTier.COMMON);

        Map<Stat, ItemDefinition.StatRange> ranges = new EnumMap<>(Stat.class);
        Map<Stat, Double> fixed = new EnumMap<>(Stat.class);
        readStats(itemId, section.getConfigurationSection("stats"), ranges, fixed);

        Set<String> classes = new HashSet<>();
        for (String entry : section.getStringList("classes")) {
            classes.add(entry.toLowerCase(Locale.ROOT));
        }
        List<String> grants = new ArrayList<>();
        for (String skill : section.getStringList("grants-skills")) {
            grants.add(skill.toLowerCase(Locale.ROOT));
        }

        // Levels are kept at 1 or above with maximum at least minimum: minimum 0 becomes 1, and
        // maximum 3 with minimum 5 becomes 5.
        int minimumItemLevel = Math.max(1, section.getInt("item-level.minimum", 1));
        int maximumItemLevel = Math.max(minimumItemLevel, section.getInt("item-level.maximum", minimumItemLevel));

        // rarity-rollable defaults to whether the category contributes stats, and max-stack-size
        // defaults to 16 for consumables and 1 otherwise, floored at 1.
        return new ItemDefinition(
                itemId,
                section.getString("display-name", itemId),
                section.getStringList("description"),
                material,
                section.getInt("model-data", 0),
                category.get(),
                baseRarity,
                section.getBoolean("rarity-rollable", category.get().contributesStats()),
                minimumItemLevel,
                maximumItemLevel,
                Map.copyOf(ranges),
                Map.copyOf(fixed),
                Set.copyOf(classes),
                List.copyOf(grants),
                section.getInt("sockets", -1),
                section.getBoolean("soulbound", false),
                section.getBoolean("unbreakable", true),
                Math.max(0.0D, section.getDouble("upgrade-cost", 500.0D)),
                Math.max(0.0D, section.getDouble("sell-value", 0.0D)),
                Math.max(1, section.getInt("max-stack-size", category.get().isConsumable() ? 16 : 1)),
                section.getBoolean("enabled", true)
        );
    }

    private void readStats(
            String itemId,
            ConfigurationSection stats,
            Map<Stat, ItemDefinition.StatRange> ranges,
            Map<Stat, Double> fixed
    ) {
        if (stats == null) {
            return;
        }
        for (String key : stats.getKeys(false)) {
            // An unknown stat is skipped with a warning, but the rest of the item still loads.
            Optional<Stat> stat = Stat.byId(key);
            if (stat.isEmpty()) {
                logger.warning("Item '" + itemId + "' declares an unknown stat '" + key + "'.");
                continue;
            }
            // A nested section such as strength with min 2 and max 6 becomes a range, while a
            // plain number such as armor 10 becomes a fixed stat.
            ConfigurationSection range = stats.getConfigurationSection(key);
            if (range != null) {
                double minimum = range.getDouble("min", 0.0D);
                // A missing max equals min, giving a range whose roll always returns that value;
                // max 2 with min 4 is swapped to 2..4.
                double maximum = range.getDouble("max", minimum);
                if (maximum < minimum) {
                    logger.warning("Item '" + itemId + "' has stat '" + key + "' with max below min; the values were swapped.");
                    double swap = minimum;
                    minimum = maximum;
                    maximum = swap;
                }
                ranges.put(stat.get(), new ItemDefinition.StatRange(minimum, maximum));
            } else {
                fixed.put(stat.get(), stats.getDouble(key, 0.0D));
            }
        }
    }
}
