package com.garvevel.item;

import com.garvevel.core.message.MessageService;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import org.bukkit.inventory.ItemStack;

/** Produces concrete items from definitions: rolls rarity, stats, item level and sockets. */
public final class ItemGenerator {

    private final MessageService messages;
    private final ItemKeys keys;
    private final LoreRenderer lore;

    public ItemGenerator(MessageService messages, ItemKeys keys, LoreRenderer lore) {
        this.messages = messages;
        this.keys = keys;
        this.lore = lore;
    }

    /** Creates an item at its definition's base rarity. */
    public ItemStack create(ItemDefinition definition, Map<RarityTier, RaritySettings> rarities, int amount) {
        // Base rarity is used as is; only the seed is random.
        return create(definition, definition.baseRarity(), rarities, amount, ThreadLocalRandom.current().nextLong());
    }

    public ItemStack create(
            ItemDefinition definition,
            RarityTier rarity,
            Map<RarityTier, RaritySettings> rarities,
            int amount,
            long seed
    ) {
        // A tier missing from the map falls back to its built-in defaults.
        RaritySettings settings = rarities.getOrDefault(rarity, RaritySettings.defaults(rarity));
        // The item level is drawn from this generator before any stat, so reordering the calls
        // below changes what a given seed produces.
        RandomGenerator random = new Random(seed);

        // Amount is clamped to 1..maxStackSize.
        ItemStack stack = new ItemStack(definition.material(), Math.max(1, Math.min(definition.maxStackSize(), amount)));
        ItemInstance instance = ItemInstance.wrap(stack, keys);
        instance.definitionId(definition.id());
        instance.rarity(rarity);
        instance.upgradeLevel(0);
        instance.seed(seed);
        instance.itemLevel(definition.rollItemLevel(random));
        instance.stats(rollStats(definition, settings, random));
        instance.sockets(emptySockets(socketsFor(definition, settings)));

        lore.render(stack, definition, instance, settings, Map.of());
        return stack;
    }

    /** Creates an item, first rolling its rarity when the definition allows it. */
    public ItemStack createRandom(
            ItemDefinition definition,
            Map<RarityTier, RaritySettings> rarities,
            double luck,
            int amount
    ) {
        long seed = ThreadLocalRandom.current().nextLong();
        // The rarity is rolled apart from the seed, so it does not decide the stats that create()
        // rolls from it.
        RarityTier rarity = definition.rarityRollable()
                ? rollRarity(definition, rarities, luck, ThreadLocalRandom.current())
                : definition.baseRarity();
        return create(definition, rarity, rarities, amount, seed);
    }

    /** Rolls a rarity no lower than the definition's floor; luck nudges towards rarer tiers. */
    public RarityTier rollRarity(
            ItemDefinition definition,
            Map<RarityTier, RaritySettings> rarities,
            double luck,
            RandomGenerator random
    ) {
        List<RarityTier> candidates = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0.0D;
        for (RarityTier tier : RarityTier.values()) {
            // Relies on RarityTier constants being declared from lowest to highest; tiers below
            // the definition's base are never rolled.
            if (tier.ordinal() < definition.baseRarity().ordinal()) {
                continue;
            }
            RaritySettings settings = rarities.getOrDefault(tier, RaritySettings.defaults(tier));
            // A tier with zero or negative weight can never be chosen.
            if (settings.weight() <= 0) {
                continue;
            }
            // Luck raises each tier's weight in proportion to its ordinal.
            double luckFactor = 1.0D + luck * 0.002D * tier.ordinal();
            double weight = settings.weight() * luckFactor;
            candidates.add(tier);
            weights.add(weight);
            total += weight;
        }
        // Every eligible tier had no weight, so the base rarity is kept.
        if (candidates.isEmpty()) {
            return definition.baseRarity();
        }
        // Weighted pick: with weights 60, 30, 10 and a roll of 75, subtracting leaves 15, then
        // -15, so the second tier wins.
        double roll = random.nextDouble() * total;
        for (int index = 0; index < candidates.size(); index++) {
            roll -= weights.get(index);
            if (roll <= 0.0D) {
                return candidates.get(index);
            }
        }
        // Reached only when floating-point rounding leaves the roll just above zero after the last
        // weight.
        return candidates.get(candidates.size() - 1);
    }

    /** Takes a definition's fixed stats and rolls its stat ranges, all scaled by the rarity's stat multiplier. */
    public Map<Stat, Double> rollStats(ItemDefinition definition, RaritySettings settings, RandomGenerator random) {
        Map<Stat, Double> rolled = new EnumMap<>(Stat.class);
        for (Map.Entry<Stat, Double> fixed : definition.fixedStats().entrySet()) {
            // Fixed stats are scaled by the rarity multiplier too.
            rolled.put(fixed.getKey(), round(fixed.getKey(), fixed.getValue() * settings.statMultiplier()));
        }
        // Ranges are written second, so a stat in both maps keeps its rolled value.
        for (Map.Entry<Stat, ItemDefinition.StatRange> range : definition.statRanges().entrySet()) {
            double value = range.getValue().roll(random) * settings.statMultiplier();
            rolled.put(range.getKey(), round(range.getKey(), value));
        }
        return rolled;
    }

    /** Rounds ordinary stats to one decimal and percentages to three. */
    private double round(Stat stat, double value) {
        // Example: 12.345 becomes 12.3; a percentage of 0.12345 becomes 0.123.
        double scale = stat.display() == Stat.Display.PERCENT ? 1000.0D : 10.0D;
        return Math.round(value * scale) / scale;
    }

    private int socketsFor(ItemDefinition definition, RaritySettings settings) {
        // Non-socketable categories always get zero sockets, whatever the definition says.
        if (!definition.category().isSocketable()) {
            return 0;
        }
        // A definition's socket count of -1 or below defers to the rarity setting.
        return definition.sockets() >= 0 ? definition.sockets() : settings.sockets();
    }

    private List<String> emptySockets(int count) {
        List<String> sockets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // An empty string marks an empty socket.
            sockets.add("");
        }
        return sockets;
    }

    /** Binds a recognised item stack to an owner. */
    public void bind(ItemStack stack, UUID owner) {
        // An unrecognised stack is left unchanged.
        ItemInstance.of(stack, keys).ifPresent(instance -> instance.boundTo(owner));
    }

    public MessageService messages() {
        return messages;
    }
}
