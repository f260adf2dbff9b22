package com.garvevel.dungeon;

import java.util.List;
import java.util.Locale;

import org.bukkit.util.Vector;

/**
 * A single step of a dungeon. A stage is either a wave of mobs, a boss, or an interlude.
 *
 * @param index position of the stage
 * @param name display name of the stage
 * @param kind wave, boss or interlude
 * @param spawnOffset spawn offset for this stage
 * @param waves custom mob ids for a wave stage
 * @param bossId custom mob id for a boss stage
 * @param mobHealthMultiplier scales mob health in the stage
 * @param mobDamageMultiplier scales mob damage in the stage
 * @param delaySeconds wait before the stage begins
 * @param checkpoint whether the stage is a checkpoint
 * @param onStartBroadcast messages sent when the stage begins
 * @param onStartSound sound played when the stage begins
 */
public record DungeonStage(int index,
                           String name,
                           Kind kind,
                           Vector spawnOffset,
                           List<String> waves,
                           String bossId,
                           double mobHealthMultiplier,
                           double mobDamageMultiplier,
                           int delaySeconds,
                           boolean checkpoint,
                           List<String> onStartBroadcast,
                           String onStartSound) {

    /**
     * Kind decides which stage fields apply: waves for WAVE and bossId for BOSS.
     */
    public enum Kind {
        WAVE,
        BOSS,
        INTERLUDE;

        /**
         * The id is trimmed and uppercased, so " boss " maps to BOSS. A null or unrecognised id
         * falls back to WAVE rather than failing, so a misspelt kind in config silently becomes a
         * wave stage.
         */
        public static Kind byId(String id) {
            if (id == null) return WAVE;
            try {
                return valueOf(id.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return WAVE;
            }
        }
    }

    public boolean isBoss() {
        return kind == Kind.BOSS;
    }

    public boolean isWave() {
        return kind == Kind.WAVE;
    }

    public boolean isInterlude() {
        return kind == Kind.INTERLUDE;
    }
}
