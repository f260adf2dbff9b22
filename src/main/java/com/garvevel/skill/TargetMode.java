package com.garvevel.skill;

import java.util.Locale;
import java.util.Optional;

/**
 * How a cast chooses whom it affects. {@link TargetSelector} resolves each mode.
 */
public enum TargetMode {

    /** The caster alone. */
    SELF,
    /** The first entity in the caster's line of sight within {@code range}. */
    TARGET,
    /** Every entity within {@code radius} of the block the caster looks at within {@code range}. */
    LOCATION,
    /** A launched projectile; targets are resolved where it lands. */
    PROJECTILE,
    /** Every entity within {@code range} and {@code cone-angle} degrees of the caster's facing. */
    CONE,
    /** Every entity within {@code radius} of the caster. */
    AREA;

    /** Resolves a {@code target:} value, ignoring case; {@code -} stands for {@code _}. */
    public static Optional<TargetMode> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(TargetMode.valueOf(id.trim().replace('-', '_').toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
