/*
 * Turns one shop section of economy.yml into a ShopDefinition, or into null when the section is
 * missing or none of its entries survives validation. load reads the shop-level settings first,
 * including the buy and sell multipliers, because readEntries needs them to compare prices as the
 * shop will actually charge them. readEntries walks each child section and resolves its item
 * against the known RPG item ids first and vanilla materials second. It skips, with a logged
 * warning, any entry that has no usable item, no price, or a resale price above its buy price.
 */
package com.garvevel.economy;

import com.garvevel.item.RarityTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads shop sections of {@code economy.yml} into immutable {@link ShopDefinition}s, validating each
 * entry so the menu never has to defend against a half-built record.
 */
public final class ShopDefinitionLoader {

    private final Logger logger;

    public ShopDefinitionLoader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns null for a missing section or a shop with no usable entries, so callers must check
     * for it; knownItems is matched against lowercased names, so it needs to hold lowercase ids.
     */
    public ShopDefinition load(String id, ConfigurationSection section, Set<String> knownItems) {
        if (section == null) {
            logger.warning("economy.yml shop '" + id + "' is empty and was skipped.");
            return null;
        }
        String shopId = id.toLowerCase(Locale.ROOT);

        // An icon name that does not match any material falls back to EMERALD rather than failing
        // the shop.
        Material icon = Material.matchMaterial(section.getString("icon", "EMERALD"));
        if (icon == null) {
            icon = Material.EMERALD;
        }

        // Negative multipliers are clamped to zero, and a missing one defaults to 1.0, which
        // leaves prices unchanged.
        double buyMultiplier = Math.max(0.0, section.getDouble("buy-multiplier", 1.0));
        double sellMultiplier = Math.max(0.0, section.getDouble("sell-multiplier", 1.0));
        List<ShopEntry> entries = readEntries(shopId, section.getConfigurationSection("entries"), knownItems,
                buyMultiplier, sellMultiplier);
        if (entries.isEmpty()) {
            logger.warning("Shop '" + shopId + "' has no usable entries and was skipped.");
            return null;
        }

        // Rows are clamped to 1..6 (0 becomes 1, 9 becomes 6), and the required level is at least
        // 1.
        return new ShopDefinition(
                shopId,
                section.getString("display-name", shopId),
                section.getStringList("description"),
                icon,
                Math.max(1, Math.min(6, section.getInt("rows", 6))),
                section.getString("permission", ""),
                Math.max(1, section.getInt("required-level", 1)),
                buyMultiplier,
                sellMultiplier,
                section.getBoolean("allow-selling", true),
                entries,
                section.getBoolean("enabled", true));
    }

    private List<ShopEntry> readEntries(String shopId, ConfigurationSection section, Set<String> knownItems,
            double buyMultiplier, double sellMultiplier) {
        List<ShopEntry> entries = new ArrayList<>();
        // A shop without an entries section yields an empty list, which load then treats as a shop
        // to skip.
        if (section == null) {
            return List.copyOf(entries);
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }

            String rawItem = entry.getString("item", "");
            String itemId = null;
            String materialName = null;
            // Known RPG items are checked before materials, so a name that matches both becomes an
            // item id; exactly one of itemId and materialName ends up set.
            if (!rawItem.isBlank() && knownItems.contains(rawItem.toLowerCase(Locale.ROOT))) {
                itemId = rawItem.toLowerCase(Locale.ROOT);
            } else if (!rawItem.isBlank() && Material.matchMaterial(rawItem) != null) {
                // Stores the canonical enum name, so "diamond" and "DIAMOND" both become the same
                // material name.
                materialName = Material.matchMaterial(rawItem).name();
            } else {
                logger.warning("Shop '" + shopId + "' entry '" + key + "' names neither a known item nor a valid"
                        + " material ('" + rawItem + "'); skipping it.");
                continue;
            }

            // Negative prices clamp to zero, and a zero buy or sell price is what marks an entry
            // as not buyable or not sellable.
            double buy = Math.max(0.0, entry.getDouble("buy", 0.0));
            double sell = Math.max(0.0, entry.getDouble("sell", 0.0));
            if (buy <= 0.0 && sell <= 0.0) {
                logger.warning("Shop '" + shopId + "' entry '" + key + "' has neither a buy nor a sell price;"
                        + " skipping it.");
                continue;
            }
            // A sell price above the buy price lets a player buy and instantly resell for profit indefinitely.
            // The prices compared are the ones the shop's multipliers make.
            if (sell * sellMultiplier > buy * buyMultiplier && buy > 0.0) {
                // Sell-only entries with buy 0 and entries with equal prices pass; buy 5 with sell
                // 8 is rejected, and so is buy 10 with sell 8 at a buy multiplier of 0.5.
                logger.severe("Shop '" + shopId + "' entry '" + key + "' sells for more than it buys "
                        + "(" + sell * sellMultiplier + " > " + buy * buyMultiplier + "); this is an infinite money loop."
                        + " Skipping it.");
                continue;
            }

            // Stock defaults to -1, which ShopEntry treats as unlimited; restock seconds cannot go
            // below zero; an unknown rarity id becomes null; a missing slot stays at -1.
            entries.add(new ShopEntry(
                    key.toLowerCase(Locale.ROOT),
                    itemId,
                    materialName,
                    Math.max(1, entry.getInt("amount", 1)),
                    buy,
                    sell,
                    entry.getInt("stock", -1),
                    Math.max(0, entry.getInt("restock-seconds", 0)),
                    entry.getString("rarity") == null
                            ? null : RarityTier.byId(entry.getString("rarity")).orElse(null),
                    entry.getString("permission", ""),
                    entry.getInt("slot", -1),
                    Math.max(1, entry.getInt("required-level", 1))));
        }
        // Returns an unmodifiable copy, so the definition's entry list cannot be changed after
        // loading.
        return List.copyOf(entries);
    }
}
