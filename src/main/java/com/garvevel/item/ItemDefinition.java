package com.garvevel.item;

import com.garvevel.stat.Stat;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

import org.bukkit.Material;

/**
 * A loaded items.yml entry: identity, presentation, requirements and the stat pool.
 */
public record ItemDefinition(
        String id,
        String displayName,
        List<String> description,
        Material material,
        int modelData,
        ItemCategory category,
        RarityTier baseRarity,
        boolean rarityRollable,
        int minimumItemLevel,
        int maximumItemLevel,
        /** Rollable stats. A single-value range makes the "rolled" value deterministic. */
        Map<Stat, ItemDefinition.StatRange> statRanges,
        /** Fixed stats that are never rolled. */
        Map<Stat, Double> fixedStats,
        /** Lower-case class ids; empty allows every class. */
        Set<String> allowedClasses,
        List<String> grantedSkills,
        /** -1 defers to the rarity's socket count. */
        int sockets,
        boolean soulbound,
        boolean unbreakable,
        double upgradeCostBase,
        double sellValue,
        int maxStackSize,
        boolean enabled
) {

    /** A rollable stat range; when the maximum does not exceed the minimum, the minimum is always returned. */
    public record StatRange(double minimum, double maximum) {

        public double roll(RandomGenerator random) {
            // Also covers equal bounds, so a single-value range never consumes a random draw.
            if (maximum <= minimum) {
                return minimum;
            }
            // Example: min 2, max 6, draw 0.25 gives 3.0. The maximum itself is never reached
            // because nextDouble is below 1.
            return minimum + random.nextDouble() * (maximum - minimum);
        }

        public double midpoint() {
            return (minimum + maximum) / 2.0D;
        }
    }

    /**
     * True for armour, weapons and accessory categories alike.
     */
    public boolean isEquipment() {
        return category.contributesStats();
    }

    public boolean isAvailableTo(String classId) {
        // && binds tighter than ||, so a null class passes only when the list is empty.
        // Lower-cased to match the stored ids.
        return allowedClasses.isEmpty() || classId != null && allowedClasses.contains(classId.toLowerCase(Locale.ROOT));
    }

    public int rollItemLevel(RandomGenerator random) {
        // Levels below 1 are raised to 1 and an inverted range collapses to the minimum. Example:
        // 3..5 draws nextInt(3), giving 3, 4 or 5 inclusive.
        int low = Math.max(1, minimumItemLevel);
        int high = Math.max(low, maximumItemLevel);
        return low == high ? low : low + random.nextInt(high - low + 1);
    }

    public boolean hasRolledStats() {
        return !statRanges.isEmpty();
    }
}
