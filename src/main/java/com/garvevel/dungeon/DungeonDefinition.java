package com.garvevel.dungeon;

import com.garvevel.boss.LootTable;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Immutable blueprint of a dungeon, loaded from {@code dungeons.yml}; a live run
 * is a {@link DungeonInstance}.
 *
 * @param id lower-case key
 * @param displayName name in markup
 * @param description lore lines in markup
 * @param icon menu icon
 * @param requiredLevel base level gate
 * @param minimumPartySize smallest party allowed in
 * @param maximumPartySize largest party allowed in
 * @param lives base shared party lives
 * @param timeLimitSeconds base time limit, 0 or less for none
 * @param cooldownSeconds wait after a run before the next, 0 for none
 * @param countdownSeconds seconds between entering and the first stage
 * @param returnOnFailure whether a failed party is sent back to where it entered from
 * @param difficulties supported difficulties with their overrides
 * @param arenas copies of the dungeon, taken in list order
 * @param stages ordered stages
 * @param completionRewards rewards for every participant of a cleared run, never null
 * @param enabled whether the dungeon is registered
 */
public record DungeonDefinition(String id,
                                String displayName,
                                List<String> description,
                                Material icon,
                                int requiredLevel,
                                int minimumPartySize,
                                int maximumPartySize,
                                int lives,
                                int timeLimitSeconds,
                                int cooldownSeconds,
                                int countdownSeconds,
                                boolean returnOnFailure,
                                Map<DungeonDifficulty, Tier> difficulties,
                                List<DungeonArena> arenas,
                                List<DungeonStage> stages,
                                LootTable completionRewards,
                                boolean enabled) {

    /**
     * Per-difficulty overrides of the level gate, lives and time limit.
     */
    public record Tier(int requiredLevel, int lives, int timeLimitSeconds) {}

    public int stageCount() {
        return stages.size();
    }

    public boolean supports(DungeonDifficulty difficulty) {
        return difficulties.containsKey(difficulty);
    }

    public int requiredLevelFor(DungeonDifficulty difficulty) {
        Tier tier = difficulties.get(difficulty);
        return tier == null ? requiredLevel : tier.requiredLevel();
    }

    public int livesFor(DungeonDifficulty difficulty) {
        Tier tier = difficulties.get(difficulty);
        return tier == null ? lives : tier.lives();
    }

    public int timeLimitFor(DungeonDifficulty difficulty) {
        Tier tier = difficulties.get(difficulty);
        return tier == null ? timeLimitSeconds : tier.timeLimitSeconds();
    }
}
