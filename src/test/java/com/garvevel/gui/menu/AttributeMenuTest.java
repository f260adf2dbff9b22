/*
 * Drives the attribute menu through scripted clicks for one player and checks both the chat
 * replies and the profile held by ProfileService. A first click with no points is refused. An
 * admin level raise then grants points that left, shift-left and right clicks spend, and
 * shift-right on the reset button returns them.
 */
package com.garvevel.gui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class AttributeMenuTest extends PluginTest {

    /** Job 8: clicks spend 1, 5 or all points; shift-right on the reset button refunds them. */
    @Test
    void clicksSpendPointsAndShiftRightResets() {
        join("W2Attr");
        List<String> refused = run("W2Attr", "W2Attr: /rpg attributes", "click W2Attr 11 left");
        assertTrue(refused.contains("You have no attribute points to spend."), refused.toString());

        // Raising the player to level 4 yields the 9 points spent below: 1 + 5 + 3.
        run("CONSOLE", "rpg level W2Attr 4", "W2Attr: /rpg attributes");
        // The right click on Intelligence spends the 3 points still left, so it takes whatever
        // remains.
        List<String> seen = run("W2Attr", "click W2Attr 11 left", "click W2Attr 11 shift_left", "click W2Attr 15 right");
        assertEquals(List.of("Spent 1 point(s) on Strength.", "Spent 5 point(s) on Strength.",
                "Spent 3 point(s) on Intelligence."), seen.stream().filter(l -> l.startsWith("Spent")).toList());
        PlayerProfile profile = service(ProfileService.class).find(Bukkit.getPlayerExact("W2Attr")).orElseThrow();
        assertEquals(6, profile.allocated(Stat.STRENGTH));
        assertEquals(0, profile.attributePoints());
        assertEquals(3, profile.stats().get(Stat.INTELLIGENCE));

        // A plain left click on slot 40 resets nothing; only the shift-right click produces the
        // refund message.
        seen = run("W2Attr", "click W2Attr 40 left", "click W2Attr 40 shift_right");
        assertTrue(seen.contains("Your attributes were reset; 9 point(s) refunded."), seen.toString());
        assertEquals(9, profile.attributePoints());
        assertEquals(0, profile.stats().get(Stat.STRENGTH));
    }
}
