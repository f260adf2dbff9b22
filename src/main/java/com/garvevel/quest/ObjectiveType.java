package com.garvevel.quest;

import java.util.Locale;
import java.util.Optional;

/**
 * What an objective counts. The target an objective names is compared with the
 * value each event reports through {@link #matches(String, String)}.
 */
public enum ObjectiveType {
    /** Target: entity type, e.g. {@code zombie}. */
    KILL_MOB(true),
    /** Target: bosses.yml id. */
    KILL_BOSS(true),
    /** Target: items.yml id or material name; amount counts picked-up items. */
    COLLECT_ITEM(true),
    /** Target: skills.yml id. */
    CAST_SKILL(true),
    /** Target: dungeons.yml id; only successful runs count. */
    CLEAR_DUNGEON(true),
    /** The objective amount is the level; events report the current level. */
    REACH_LEVEL(false),
    /** Target: {@code world,x,y,z,radius}; events report {@code world,x,y,z}. */
    REACH_LOCATION(false),
    /** Target: victim entity type or {@code *}; amount counts damage dealt. */
    DEAL_DAMAGE(true);

    private final boolean cumulative;

    ObjectiveType(boolean cumulative) {
        this.cumulative = cumulative;
    }

    /** Whether reported amounts add up (kills, items) rather than replace the value (level). */
    public boolean isCumulative() {
        return cumulative;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** A null, blank or {@code *} objective target matches anything; otherwise ignoring case. */
    public boolean matches(String objectiveTarget, String actual) {
        if (objectiveTarget == null || objectiveTarget.isBlank() || objectiveTarget.trim().equals("*")) {
            return true;
        }
        if (actual == null) {
            return false;
        }
        if (this == REACH_LOCATION) {
            return withinRadius(objectiveTarget, actual);
        }
        return objectiveTarget.trim().equalsIgnoreCase(actual.trim());
    }

    /** Whether "world,x,y,z" lies inside the target "world,x,y,z,radius". */
    private static boolean withinRadius(String target, String actual) {
        String[] goal = target.split(",");
        String[] at = actual.split(",");
        if (goal.length < 4 || at.length < 4 || !goal[0].trim().equalsIgnoreCase(at[0].trim())) {
            return false;
        }
        try {
            double radius = goal.length > 4 ? Double.parseDouble(goal[4].trim()) : 5.0D;
            double dx = Double.parseDouble(goal[1].trim()) - Double.parseDouble(at[1].trim());
            double dy = Double.parseDouble(goal[2].trim()) - Double.parseDouble(at[2].trim());
            double dz = Double.parseDouble(goal[3].trim()) - Double.parseDouble(at[3].trim());
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /** Trimmed and case-insensitive, with {@code -} accepted for {@code _}. */
    public static Optional<ObjectiveType> byId(String id) {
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
