package com.garvevel.entity;

import java.util.Locale;
import java.util.Optional;

/** Controls how an intelligent minion acts outside direct owner command. */
public enum BehaviorMode {
    /** Ignores combat entirely. */
    PASSIVE(false, false),
    /** Retaliates against attackers. */
    DEFENSIVE(true, false),
    /** Seeks out targets on its own. */
    AGGRESSIVE(true, true),
    /** Follows the owner. */
    FOLLOW(true, false),
    /** Holds its position. */
    GUARD(true, false),
    /** Holds its position and does not retaliate. */
    STAY(false, false),
    /** Only attacks explicitly assigned targets. */
    ATTACK_TARGET(true, false);

    /**
     * Fixed per constant; FOLLOW and GUARD share the flags of DEFENSIVE.
     */
    private final boolean retaliates;
    private final boolean seeksTargets;

    BehaviorMode(boolean retaliates, boolean seeksTargets) {
        this.retaliates = retaliates;
        this.seeksTargets = seeksTargets;
    }

    public boolean retaliates() {
        return retaliates;
    }

    public boolean seeksTargets() {
        return seeksTargets;
    }

    public boolean isStationary() {
        // Only GUARD and STAY hold position; GUARD still retaliates, STAY never does.
        return this == GUARD || this == STAY;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<BehaviorMode> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            // Trims, upper-cases and turns hyphens into underscores, so " attack-target " finds
            // ATTACK_TARGET; unknown or null names give empty instead of throwing.
            return Optional.of(BehaviorMode.valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
