package com.garvevel.stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The base values and modifiers of one profile, with their totals.
 *
 * <p>Totals are cached per stat and dropped on every change, so {@link #get} reflects every
 * modifier added during a recalculation and stops counting pruned ones at once. Main thread only.
 */
public final class StatContainer {

    private final Map<Stat, Double> bases = new EnumMap<>(Stat.class);
    private final Map<UUID, StatModifier> modifiers = new LinkedHashMap<>();
    private final Map<Stat, Double> totals = new EnumMap<>(Stat.class);

    /** The total: {@code (base + ΣADD) × (1 + ΣMULTIPLY_BASE) × Π(1 + MULTIPLY_TOTAL)}. */
    public double get(Stat stat) {
        Double cached = totals.get(stat);
        if (cached != null) {
            return cached;
        }
        long now = System.currentTimeMillis();
        double added = 0;
        double baseMultiplier = 1;
        double totalMultiplier = 1;
        for (StatModifier modifier : modifiers.values()) {
            if (modifier.stat() != stat || modifier.isExpired(now)) {
                continue;
            }
            switch (modifier.operation()) {
                case ADD -> added += modifier.value();
                case MULTIPLY_BASE -> baseMultiplier += modifier.value();
                case MULTIPLY_TOTAL -> totalMultiplier *= 1 + modifier.value();
            }
        }
        double total = (base(stat) + added) * baseMultiplier * totalMultiplier;
        totals.put(stat, total);
        return total;
    }

    /** The base value set by the last recalculation, before any modifier. */
    public double base(Stat stat) {
        return bases.getOrDefault(stat, 0D);
    }

    public void base(Stat stat, double value) {
        bases.put(stat, value);
        totals.remove(stat);
    }

    /** The live modifiers of one stat, in the order they were added. */
    public List<StatModifier> modifiers(Stat stat) {
        long now = System.currentTimeMillis();
        List<StatModifier> list = new ArrayList<>();
        for (StatModifier modifier : modifiers.values()) {
            if (modifier.stat() == stat && !modifier.isExpired(now)) {
                list.add(modifier);
            }
        }
        return list;
    }

    /** Adds a modifier and returns its id. */
    public UUID add(StatModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        totals.remove(modifier.stat());
        return modifier.id();
    }

    public boolean remove(UUID modifierId) {
        StatModifier removed = modifiers.remove(modifierId);
        if (removed == null) {
            return false;
        }
        totals.remove(removed.stat());
        return true;
    }

    public boolean removeSource(ModifierSource source) {
        return removeIf(modifier -> modifier.source() == source);
    }

    public boolean removeLabel(ModifierSource source, String label) {
        return removeIf(modifier -> modifier.source() == source && modifier.label().equals(label));
    }

    /** Drops temporary modifiers that have expired; true if any was removed. */
    public boolean pruneExpired(long now) {
        return removeIf(modifier -> modifier.isExpired(now));
    }

    private boolean removeIf(java.util.function.Predicate<StatModifier> filter) {
        boolean removed = modifiers.values().removeIf(filter);
        if (removed) {
            totals.clear();
        }
        return removed;
    }
}
