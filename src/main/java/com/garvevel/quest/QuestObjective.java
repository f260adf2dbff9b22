package com.garvevel.quest;

/**
 * One goal of a quest.
 *
 * @param index position in the quest's objective list and in its progress counters
 * @param type what is counted
 * @param target what the counted event must name; null or {@code *} for anything
 * @param amount required count, or the level for REACH_LEVEL
 * @param description plain text shown instead of the type id; empty when unset
 * @param hidden whether the objective stays hidden until it has progress
 */
public record QuestObjective(int index, ObjectiveType type, String target, int amount, String description,
                             boolean hidden) {

    public boolean isSatisfied(int current) {
        return current >= amount;
    }

    /** Hidden objectives surface once they have any progress. */
    public boolean isVisible(int current) {
        return !hidden || current > 0;
    }

    public double fraction(int current) {
        return amount <= 0 ? 1.0D : Math.max(0.0D, Math.min(1.0D, current / (double) amount));
    }
}
