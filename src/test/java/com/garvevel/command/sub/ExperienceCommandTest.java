/*
 * Runs the /rpg xp and /rpg level admin commands from the console, records each LevelUpEvent
 * through a temporary listener, and checks the replies and awarded points. A player without
 * permission is refused and sees the point totals in /rpg profile.
 */
package com.garvevel.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.api.event.LevelUpEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ExperienceCommandTest extends PluginTest {

    /** Job 10: /rpg xp and /rpg level change experience and levels; level-ups grant points and fire LevelUpEvent. */
    @Test
    void adminCommandsChangeExperienceAndLevels() {
        join("W2Xp");
        List<String> levelUps = new ArrayList<>();
        Listener listener = new Listener() {
            @EventHandler
            public void onLevelUp(LevelUpEvent event) {
                levelUps.add(event.previousLevel() + ">" + event.newLevel() + " +" + event.skillPointsAwarded()
                        + "/" + event.attributePointsAwarded());
            }
        };
        // The listener is removed in finally so that it does not record level-ups from later tests
        // on the shared server.
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        List<String> console;
        try {
            // From level 1, giving 250 reaches level 2 with 150 left, so leaving level 1 takes
            // 100. Taking 30 leaves 120, set makes it 40, level 4 jumps two levels, and 101 is out
            // of range.
            console = run("CONSOLE", "rpg xp give W2Xp 250", "rpg xp take W2Xp 30", "rpg xp set W2Xp 40",
                    "rpg level W2Xp 4", "rpg level W2Xp 101");
        } finally {
            HandlerList.unregisterAll(listener);
        }
        assertEquals(List.of("give 250 experience for W2Xp: level 2, 150 experience.",
                "take 30 experience for W2Xp: level 2, 120 experience.",
                "set 40 experience for W2Xp: level 2, 40 experience.",
                "W2Xp is now level 4.", "The level must be between 1 and 100."), console);
        // Each level gained awards 1 skill point and 3 attribute points: one level gives +1/3 and
        // two levels give +2/6.
        assertEquals(List.of("1>2 +1/3", "2>4 +2/6"), levelUps);
        List<String> own = run("W2Xp", "W2Xp: /rpg xp give W2Xp 5", "W2Xp: /rpg profile");
        assertTrue(own.contains("You do not have permission to do that."), own.toString());
        // Three levels gained in all give 3 skill and 9 attribute points.
        assertTrue(own.contains("Skill points: 3  Attribute points: 9"), own.toString());
    }
}
