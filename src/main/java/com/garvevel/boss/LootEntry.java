package com.garvevel.boss;

import com.garvevel.item.RarityTier;

import java.util.random.RandomGenerator;

/**
 * One potential drop from a {@link LootTable}, with its relative {@code weight} and stack size range.
 */
public record LootEntry(String itemId, double weight, RarityTier forcedRarity, int minimumAmount, int maximumAmount) {

    /** Rolls the stack size for this drop. */
    public int rollAmount(RandomGenerator random) {
        // The stack size is at least 1, and a maximum below the minimum collapses to the minimum.
        // For example, min 2 and max 5 gives 2 + nextInt(4), which is 2 to 5 inclusive.
        int low = Math.max(1, minimumAmount);
        int high = Math.max(low, maximumAmount);
        if (low == high) {
            return low;
        }
        return low + random.nextInt(high - low + 1);
    }

    /** Whether this entry enforces a specific rarity tier on the produced stack. */
    public boolean forcesRarity() {
        return forcedRarity != null;
    }
}
