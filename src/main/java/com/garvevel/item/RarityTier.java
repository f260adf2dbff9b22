/*
 * Defines the ordered rarity ladder and each tier's built-in default values. Declaration order is
 * the ranking: next and isAtLeast compare ordinals. byId resolves a configured id to a tier.
 */
package com.garvevel.item;

import java.util.Locale;
import java.util.Optional;

/** Rarity ladder, with each tier's default settings. */
public enum RarityTier
{
    /**
     * Columns are id, display name, colour markup, stat multiplier, socket count, maximum upgrade
     * level, weight and glow. Moving a constant changes its rank for next and isAtLeast.
     */
    COMMON("common", "Common", "<gray>", 1.00, 0, 3, 1000, false),
    UNCOMMON("uncommon", "Uncommon", "<green>", 1.15, 1, 5, 600, false),
    RARE("rare", "Rare", "<blue>", 1.35, 1, 7, 300, false),
    EPIC("epic", "Epic", "<dark_purple>", 1.60, 2, 9, 140, true),
    LEGENDARY("legendary", "Legendary", "<gold>", 2.00, 3, 11, 55, true),
    MYTHIC("mythic", "Mythic", "<light_purple>", 2.50, 3, 13, 20, true),
    ANCIENT("ancient", "Ancient", "<dark_aqua>", 3.10, 4, 15, 7, true),
    DIVINE("divine", "Divine", "<yellow>", 3.80, 4, 17, 3, true),
    CELESTIAL("celestial", "Celestial", "<aqua>", 4.60, 5, 20, 1, true),
    /**
     * UNIQUE is the top tier and the only one with a weight of 0.
     */
    UNIQUE("unique", "Unique", "<red>", 5.50, 6, 25, 0, true);

    private final String id;
    private final String defaultName;
    private final String defaultColor;
    private final double defaultMultiplier;
    private final int defaultSockets;
    private final int defaultMaxUpgrade;
    private final int defaultWeight;
    private final boolean defaultGlow;

    RarityTier(String id, String defaultName, String defaultColor, double defaultMultiplier,
            int defaultSockets, int defaultMaxUpgrade, int defaultWeight, boolean defaultGlow)
    {
        this.id = id;
        this.defaultName = defaultName;
        this.defaultColor = defaultColor;
        this.defaultMultiplier = defaultMultiplier;
        this.defaultSockets = defaultSockets;
        this.defaultMaxUpgrade = defaultMaxUpgrade;
        this.defaultWeight = defaultWeight;
        this.defaultGlow = defaultGlow;
    }

    public String id()
    {
        return id;
    }

    public String defaultName()
    {
        return defaultName;
    }

    public String defaultColor()
    {
        return defaultColor;
    }

    public double defaultMultiplier()
    {
        return defaultMultiplier;
    }

    public int defaultSockets()
    {
        return defaultSockets;
    }

    public int defaultMaxUpgrade()
    {
        return defaultMaxUpgrade;
    }

    public int defaultWeight()
    {
        return defaultWeight;
    }

    public boolean defaultGlow()
    {
        return defaultGlow;
    }

    /** The next tier up the ladder, or this one when already at the top. */
    public RarityTier next()
    {
        // At the last constant the index equals the array length, so UNIQUE.next() returns UNIQUE;
        // values() builds a new array on each call.
        int index = ordinal() + 1;
        return index < values().length ? values()[index] : this;
    }

    public boolean isAtLeast(RarityTier other)
    {
        // Equal tiers pass, e.g. RARE.isAtLeast(RARE) is true, and COMMON.isAtLeast(RARE) is
        // false.
        return this.ordinal() >= other.ordinal();
    }

    public static Optional<RarityTier> byId(String id)
    {
        if (id == null) {
            return Optional.empty();
        }
        // Trimming and lower-casing with Locale.ROOT lets " Epic " match EPIC whatever the
        // server's default locale is; unknown ids give an empty Optional.
        String normalised = id.trim().toLowerCase(Locale.ROOT);
        for (RarityTier tier : values()) {
            if (tier.id.equals(normalised)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }
}
