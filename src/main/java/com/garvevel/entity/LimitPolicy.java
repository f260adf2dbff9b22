package com.garvevel.entity;

import java.util.Locale;
import java.util.Optional;

/** What {@link SummonManager} does when a new summon would go over a cap. */
public enum LimitPolicy {
    /** Evicts the oldest summons first. */
    REPLACE_OLDEST,
    /** Refuses the new summon. */
    REJECT,
    /** Evicts like {@link #REPLACE_OLDEST}. */
    EXTEND_DURATION,
    /** Evicts the summons nearest to the owner first. */
    REPLACE_NEAREST,
    /** Evicts the summons furthest from the owner first. */
    REMOVE_FURTHEST,
    /** Evicts the summons with the least health first. */
    REPLACE_WEAKEST,
    /** Evicts every summon counted by the cap that was hit. */
    REPLACE_SAME_TYPE,
    /** Evicts everything the owner has. */
    REPLACE_ALL;

    /** Parses an id; empty if unknown. {@code "replace-oldest"} gives REPLACE_OLDEST. */
    public static Optional<LimitPolicy> byId(String id) {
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
