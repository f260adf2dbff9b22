/*
 * Turns one configuration section into a LootTable, logging a warning and falling back instead of
 * failing on bad values. The distribution, each entry under items, and the rolls, currency and
 * experience numbers are read separately, and the numbers are clamped so the record never gets a
 * negative minimum or a maximum below its minimum.
 */
package com.garvevel.boss;

import com.garvevel.item.RarityTier;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads a {@link LootTable} section, written inline in bosses.yml ({@code loot}),
 * dungeons.yml and quests.yml ({@code rewards}).
 */
public final class LootTableLoader {

    /**
     * Receives every warning; each message names the owner id so the faulty config entry can be
     * found.
     */
    private final Logger logger;

    public LootTableLoader(Logger logger) {
        this.logger = logger;
    }

    /** Never returns null: a missing section gives {@link LootTable#empty()}. */
    public LootTable load(String ownerId, ConfigurationSection section) {
        if (section == null) {
            return LootTable.empty();
        }
        String rawDistribution = section.getString("distribution", "per-player");
        // An unknown name comes back as an empty Optional and is turned into null so the check
        // below can report it.
        LootTable.Distribution distribution = LootTable.Distribution.byId(rawDistribution).orElse(null);
        if (distribution == null) {
            logger.warning("Loot of '" + ownerId + "' names an unknown distribution '" + rawDistribution
                    + "'; per-player is used.");
            distribution = LootTable.Distribution.PER_PLAYER;
        }
        List<LootEntry> entries = new ArrayList<>();
        ConfigurationSection items = section.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                // A key whose value is a plain scalar rather than a section is skipped without any
                // warning.
                ConfigurationSection node = items.getConfigurationSection(key);
                if (node == null) {
                    continue;
                }
                // The item id defaults to the entry's own key, so an entry named after its item
                // needs no item field.
                String itemId = node.getString("item", key);
                double weight = node.getDouble("weight", 1.0D);
                if (weight <= 0.0D) {
                    logger.warning("Loot entry '" + key + "' of '" + ownerId + "' has no weight and was skipped.");
                    continue;
                }
                String rawRarity = node.getString("rarity");
                // A rarity is only looked up when one is written; absent leaves null, meaning the
                // entry rolls with luck, and only a present but unknown name is warned about.
                RarityTier rarity = rawRarity == null ? null : RarityTier.byId(rawRarity).orElse(null);
                if (rawRarity != null && rarity == null) {
                    logger.warning("Loot entry '" + key + "' of '" + ownerId + "' names an unknown rarity '"
                            + rawRarity + "'; it is rolled with luck.");
                }
                // Amounts are at least 1 and max never falls below min: min 0 with no max gives
                // 1..1; min 3, max 2 gives 3..3.
                int minimum = Math.max(1, node.getInt("min", 1));
                int maximum = Math.max(minimum, node.getInt("max", minimum));
                entries.add(new LootEntry(itemId, weight, rarity, minimum, maximum));
            }
        }
        // Negative minimums become 0 and each maximum defaults to its minimum and is raised to it:
        // currency.min -5, max 20 gives 0..20, while min 10 alone gives 10..10. Rolls default to 1
        // and negatives become 0.
        double currencyMin = Math.max(0.0D, section.getDouble("currency.min", 0.0D));
        double experienceMin = Math.max(0.0D, section.getDouble("experience.min", 0.0D));
        return new LootTable(distribution,
                Math.max(0, section.getInt("rolls", 1)),
                entries,
                currencyMin,
                Math.max(currencyMin, section.getDouble("currency.max", currencyMin)),
                experienceMin,
                Math.max(experienceMin, section.getDouble("experience.max", experienceMin)));
    }
}
