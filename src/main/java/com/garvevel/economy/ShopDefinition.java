package com.garvevel.economy;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

/**
 * An immutable shop page, declared in {@code economy.yml}.
 *
 * <p>A shop is a flat list of entries rather than nested categories.
 */
public record ShopDefinition(
        String id,
        String displayName,
        List<String> description,
        Material icon,
        int rows,
        String permission,
        int requiredLevel,
        /** Multiplier applied to every buy price. */
        double buyMultiplier,
        /** Multiplier applied to every sell price. */
        double sellMultiplier,
        boolean allowSelling,
        List<ShopEntry> entries,
        boolean enabled) {

    public boolean requiresPermission() {
        // Null or blank means the shop is open without a permission.
        return permission != null && !permission.isBlank();
    }

    public int size() {
        // Rows are clamped to 1..6 before scaling, so 0 rows gives 9 slots and 8 rows gives 54.
        return Math.max(1, Math.min(6, rows)) * 9;
    }

    /** The entry the given id refers to, if any. */
    public ShopEntry entry(String entryId) {
        // Case-insensitive linear scan; null when no entry matches.
        for (ShopEntry entry : entries) {
            if (entry.id().equalsIgnoreCase(entryId)) {
                return entry;
            }
        }
        return null;
    }

    /** The buy price after this shop's multiplier. */
    public double buyPriceOf(ShopEntry entry) {
        // A negative multiplier counts as 0; a price of 10 at 1.5 gives 15.
        return entry.buyPrice() * Math.max(0.0, buyMultiplier);
    }

    public double sellPriceOf(ShopEntry entry) {
        return entry.sellPrice() * Math.max(0.0, sellMultiplier);
    }

    public String normalisedId() {
        return id.toLowerCase(Locale.ROOT);
    }
}
