package com.garvevel.quest;

import com.garvevel.boss.LootTable;

import java.util.List;

import org.bukkit.Material;

/**
 * Immutable blueprint of a quest, loaded from {@code quests.yml}; a player's
 * state in it is a {@link QuestProgress}.
 *
 * @param id lower-case key
 * @param displayName name in markup
 * @param description lore lines in markup
 * @param icon journal icon
 * @param type lifecycle type
 * @param requiredLevel level needed to accept
 * @param classes class ids allowed to accept; empty for any
 * @param requires lower-case ids of quests that must be completed first
 * @param objectives ordered objectives
 * @param autoAccept whether the quest is granted as soon as it is available
 * @param rewards rewards paid on claim, never null
 * @param rewardSkillPoints skill points paid on claim
 * @param completionCommands console commands run on claim, {@code <player>} replaced
 * @param announceCompletion whether a claim is broadcast
 * @param enabled whether the quest is registered
 */
public record QuestDefinition(String id,
                              String displayName,
                              List<String> description,
                              Material icon,
                              QuestType type,
                              int requiredLevel,
                              List<String> classes,
                              List<String> requires,
                              List<QuestObjective> objectives,
                              boolean autoAccept,
                              LootTable rewards,
                              int rewardSkillPoints,
                              List<String> completionCommands,
                              boolean announceCompletion,
                              boolean enabled) {

    public int objectiveCount() {
        return objectives.size();
    }

    /** A classless player passes only quests open to any class. */
    public boolean isAvailableTo(String classId) {
        if (classes.isEmpty()) {
            return true;
        }
        return classId != null && classes.stream().anyMatch(allowed -> allowed.equalsIgnoreCase(classId));
    }

    /** Whether the quest can be taken again after a claim: repeatable, daily and weekly types. */
    public boolean isRepeatable() {
        return type.isRepeatable() || type.resets();
    }
}
