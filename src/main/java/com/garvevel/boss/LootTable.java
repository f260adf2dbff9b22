package com.garvevel.boss;

import com.garvevel.item.ItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.random.RandomGenerator;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Weighted item drops plus currency and experience ranges, shared by bosses,
 * dungeon completions and quest rewards.
 *
 * @param distribution how a boss hands the loot out; dungeon and quest rewards ignore it
 * @param rolls how many entries are drawn per roll
 * @param entries the weighted item drops
 * @param currencyMin lowest currency roll
 * @param currencyMax highest currency roll
 * @param experienceMin lowest experience roll
 * @param experienceMax highest experience roll
 */
public record LootTable(Distribution distribution, int rolls, List<LootEntry> entries,
                        double currencyMin, double currencyMax,
                        double experienceMin, double experienceMax) {

    /** Who receives a boss's loot. */
    public enum Distribution {
        /** Every participant rolls the table for themselves. */
        PER_PLAYER,
        /** Only the top damage dealer rolls it. */
        TOP_DAMAGE,
        /** Items drop once at the boss; currency and experience are rolled per participant. */
        SHARED;

        /** Accepts {@code per-player}, {@code PER_PLAYER} and the like; unknown gives empty. */
        public static Optional<Distribution> byId(String id) {
            if (id == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
        }
    }

    private static final LootTable EMPTY = new LootTable(Distribution.PER_PLAYER, 0, List.of(), 0.0D, 0.0D, 0.0D, 0.0D);

    public LootTable {
        entries = List.copyOf(entries);
    }

    public static LootTable empty() {
        return EMPTY;
    }

    /** True only when the table can give nothing at all: no items, currency or experience. */
    public boolean isEmpty() {
        return (entries.isEmpty() || rolls <= 0) && currencyMax <= 0.0D && experienceMax <= 0.0D;
    }

    /**
     * Draws {@code rolls} entries by weight and builds their stacks. Entries with a forced rarity
     * are created at that rarity; the rest roll their rarity with the player's luck. An id that
     * is not in items.yml falls back to a plain material of that name.
     */
    public List<ItemStack> roll(ItemService items, double luck, RandomGenerator random) {
        List<ItemStack> result = new ArrayList<>();
        if (entries.isEmpty()) {
            return result;
        }
        double total = 0.0D;
        for (LootEntry entry : entries) {
            total += entry.weight();
        }
        if (total <= 0.0D) {
            return result;
        }
        for (int i = 0; i < rolls; i++) {
            LootEntry entry = pick(total, random);
            int amount = entry.rollAmount(random);
            Optional<ItemStack> stack = entry.forcesRarity()
                    ? items.create(entry.itemId(), entry.forcedRarity(), amount)
                    : items.createRandom(entry.itemId(), luck, amount);
            if (stack.isEmpty()) {
                Material material = Material.matchMaterial(entry.itemId());
                stack = material == null ? Optional.empty() : Optional.of(new ItemStack(material, amount));
            }
            stack.ifPresent(result::add);
        }
        return result;
    }

    private LootEntry pick(double total, RandomGenerator random) {
        double target = random.nextDouble() * total;
        for (LootEntry entry : entries) {
            target -= entry.weight();
            if (target < 0.0D) {
                return entry;
            }
        }
        return entries.get(entries.size() - 1);
    }

    public double rollCurrency(RandomGenerator random) {
        return between(currencyMin, currencyMax, random);
    }

    public double rollExperience(RandomGenerator random) {
        return between(experienceMin, experienceMax, random);
    }

    private static double between(double min, double max, RandomGenerator random) {
        if (max <= 0.0D) {
            return 0.0D;
        }
        double low = Math.max(0.0D, Math.min(min, max));
        return low >= max ? max : low + random.nextDouble() * (max - low);
    }
}
