package com.garvevel.entity;

import java.util.Locale;
import java.util.Optional;

/**
 * What kind of summon this is. The type drives lifetime, whether it survives a
 * stop of the manager, and whether it counts against the combat cap.
 */
public enum SummonType {
    /** Generic combat minion of a skill. */
    COMBAT(true, false, true),
    /** Non-combat helper. */
    UTILITY(true, false, false),
    /** Lives a limited time, then despawns. */
    TEMPORARY(true, false, true),
    /** Never expires; persistent. */
    PERMANENT(false, true, true),
    /** Class-bound summon; never expires and persists. */
    CLASS(false, true, true),
    /** Add spawned for a boss; doesn't count against the combat cap. */
    BOSS_ADD(true, false, false),
    /** A player-owned minion. */
    MINION(true, false, true),
    /** A persistent companion that doesn't expire and doesn't count against the combat cap. */
    PET(false, true, false),
    /** A combat summon under direct control. */
    CONTROLLED(true, false, true);

    private final boolean expires;
    private final boolean persistent;

    /**
     * Whether this summon occupies a slot in the combat-summon concurrency cap.
     *
     * <p>Only summons that actually fight count. A {@link #PET} must NOT eat a
     * combat-cap slot, or a player with a pet would have one combat slot less.
     */
    private final boolean countsTowardCombatCap;

    /**
     * The order is expires, persistent, counts toward the combat cap. PET(false, true, false)
     * never expires, is kept on stop and takes no combat slot.
     */
    SummonType(boolean expires, boolean persistent, boolean countsTowardCombatCap) {
        this.expires = expires;
        this.persistent = persistent;
        this.countsTowardCombatCap = countsTowardCombatCap;
    }

    /** True when this type has a finite lifetime. */
    public boolean expires() {
        return expires;
    }

    /** True when this type is left in the world when the manager stops. */
    public boolean isPersistent() {
        return persistent;
    }

    /** @see #countsTowardCombatCap */
    public boolean countsTowardCombatCap() {
        return countsTowardCombatCap;
    }

    /** Config-friendly id ({@code "boss_add"}, {@code "permanent"}). */
    public String id() {
        // The lowercase enum name, e.g. BOSS_ADD gives "boss_add". It is the default per-type cap
        // key in enforceLimits.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses an id; empty if unknown. Tolerant of dashes. */
    public static Optional<SummonType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            // " boss-add " and "Boss_Add" both parse to BOSS_ADD. Unknown names become empty
            // instead of throwing.
            return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
