package com.garvevel.stat;

import java.util.UUID;

/**
 * One change to a stat. Multiplier values are fractions: {@code 0.10} is +10 %.
 *
 * <p>A temporary modifier carries the epoch millisecond it expires at; a permanent one carries 0.
 */
public final class StatModifier {

    /** How a modifier enters the total: {@code (base + ADD) * (1 + MULTIPLY_BASE) * Π(1 + MULTIPLY_TOTAL)}. */
    public enum Operation { ADD, MULTIPLY_BASE, MULTIPLY_TOTAL }

    private final UUID id = UUID.randomUUID();
    private final Stat stat;
    private final ModifierSource source;
    private final Operation operation;
    private final double value;
    private final String label;
    private final long expiresAt;

    private StatModifier(Stat stat, ModifierSource source, Operation operation, double value,
                         String label, long expiresAt) {
        this.stat = stat;
        this.source = source;
        this.operation = operation;
        this.value = value;
        this.label = label == null ? source.name() : label;
        this.expiresAt = expiresAt;
    }

    /** A permanent flat bonus. */
    public static StatModifier add(Stat stat, ModifierSource source, double value, String label) {
        return new StatModifier(stat, source, Operation.ADD, value, label, 0L);
    }

    /** A permanent multiplier applied to the whole total. */
    public static StatModifier multiplyTotal(Stat stat, ModifierSource source, double value, String label) {
        return new StatModifier(stat, source, Operation.MULTIPLY_TOTAL, value, label, 0L);
    }

    /** A modifier that expires {@code durationMillis} from now. */
    public static StatModifier temporary(Stat stat, ModifierSource source, Operation operation, double amount,
                                         long durationMillis, String label) {
        return new StatModifier(stat, source, operation, amount, label,
                System.currentTimeMillis() + Math.max(0L, durationMillis));
    }

    public UUID id() {
        return id;
    }

    public Stat stat() {
        return stat;
    }

    public ModifierSource source() {
        return source;
    }

    public Operation operation() {
        return operation;
    }

    public double value() {
        return value;
    }

    public String label() {
        return label;
    }

    public boolean isExpired(long now) {
        return expiresAt > 0L && expiresAt <= now;
    }
}
