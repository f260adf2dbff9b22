/*
 * Holds one rarity tier's effective settings. defaults copies each value from the tier's built-in
 * defaults, and coloredName puts the colour markup before the display name, so "<gold>" and
 * "Legendary" give "<gold>Legendary".
 */
package com.garvevel.item;

/** A resolved view of one rarity tier's settings. */
public record RaritySettings(
        RarityTier tier,
        String displayName,
        String color,
        double statMultiplier,
        int sockets,
        int maxUpgradeLevel,
        int weight,
        boolean glow)
{
    public static RaritySettings defaults(RarityTier tier)
    {
        return new RaritySettings(tier, tier.defaultName(), tier.defaultColor(), tier.defaultMultiplier(),
                tier.defaultSockets(), tier.defaultMaxUpgrade(), tier.defaultWeight(), tier.defaultGlow());
    }

    public String coloredName()
    {
        return color + displayName;
    }
}
