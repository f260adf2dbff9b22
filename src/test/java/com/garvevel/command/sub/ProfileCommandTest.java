/*
 * Sets a player's level, lets that player quit, and checks that /rpg profile then reads the stored
 * profile. It also checks the reply for a name that has never played.
 */
package com.garvevel.command.sub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProfileCommandTest extends PluginTest {

    /** Job 9: /rpg profile of a player who left reads the stored profile. */
    @Test
    void profileOfAnOfflinePlayerIsReadFromStorage() {
        join("W2Seer");
        join("W2Gone");
        run("CONSOLE", "rpg level W2Gone 3", "quit W2Gone", "wait 5");
        // The lower-case w2gone still finds W2Gone, and the waits let each lookup reply before the
        // lines are collected.
        List<String> seen = run("W2Seer", "W2Seer: /rpg profile w2gone", "wait 10", "W2Seer: /rpg profile W2Nobody", "wait 10");
        assertTrue(seen.contains("W2Gone - level 3/100"), seen.toString());
        // Level 3 means two levels gained, so 2 skill and 6 attribute points.
        assertTrue(seen.contains("Skill points: 2  Attribute points: 6"), seen.toString());
        assertTrue(seen.contains("No player named W2Nobody has played here."), seen.toString());
    }
}
