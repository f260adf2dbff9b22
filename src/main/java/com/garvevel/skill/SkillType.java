package com.garvevel.skill;

import java.util.Locale;
import java.util.Optional;

/**
 * The kind of a skill: cast on demand, or always on while learned.
 */
public enum SkillType {

    /** Cast by a bound hotbar slot or {@code /rpg cast}. */
    ACTIVE(true),
    /** Never cast; grants its {@code stats} and {@code multipliers} while learned. */
    PASSIVE(false);

    private final boolean active;

    SkillType(boolean active) {
        this.active = active;
    }

    /** Whether skills of this kind can be cast and bound. */
    public boolean isActive() {
        return active;
    }

    /** Resolves a {@code type:} value, ignoring case and surrounding whitespace. */
    public static Optional<SkillType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(SkillType.valueOf(id.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
