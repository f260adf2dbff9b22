package com.garvevel.dungeon;

import java.util.Locale;
import java.util.Optional;

/**
 * How hard a run is. Each tier scales wave and boss health and damage and the
 * completion currency and experience; the id is stored with leaderboard records.
 */
public enum DungeonDifficulty {
    EASY("Easy", "<green>", 0.75D, 0.75D, 0.75D),
    NORMAL("Normal", "<yellow>", 1.0D, 1.0D, 1.0D),
    HARD("Hard", "<red>", 1.5D, 1.35D, 1.5D),
    NIGHTMARE("Nightmare", "<dark_purple>", 2.25D, 1.75D, 2.25D);

    private final String displayName;
    private final String color;
    private final double healthMultiplier;
    private final double damageMultiplier;
    private final double rewardMultiplier;

    DungeonDifficulty(String displayName, String color, double healthMultiplier, double damageMultiplier,
                      double rewardMultiplier) {
        this.displayName = displayName;
        this.color = color;
        this.healthMultiplier = healthMultiplier;
        this.damageMultiplier = damageMultiplier;
        this.rewardMultiplier = rewardMultiplier;
    }

    /** The lower-case constant name, as stored in the database and accepted by byId. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Plain name, without markup. */
    public String displayName() {
        return displayName;
    }

    /** The name in MiniMessage colour markup. */
    public String coloredName() {
        return color + displayName;
    }

    public double healthMultiplier() {
        return healthMultiplier;
    }

    public double damageMultiplier() {
        return damageMultiplier;
    }

    public double rewardMultiplier() {
        return rewardMultiplier;
    }

    public static Optional<DungeonDifficulty> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
