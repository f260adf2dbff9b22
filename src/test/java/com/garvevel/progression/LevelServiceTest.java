/*
 * Awards experience to a PlayerProfile built in memory, not bound to any online player, and checks
 * levels, leftover experience and the points each level grants. A listener that cancels
 * ExperienceGainEvent then shows that a cancelled award returns 0 and leaves the profile
 * unchanged.
 */
package com.garvevel.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvevel.PluginTest;
import com.garvevel.api.event.ExperienceGainEvent;
import com.garvevel.profile.PlayerProfile;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class LevelServiceTest extends PluginTest {

    /** Experience beyond a level carries into the next ones; a cancelled gain credits nothing. */
    @Test
    void levelUpsCarryExperienceAndCancelledGainsGiveNothing() {
        LevelService levels = service(LevelService.class);
        PlayerProfile profile = new PlayerProfile(UUID.randomUUID(), "W2Grind");
        // This is exactly the cost of levels 1 and 2, so adding 5 ends at level 3 with 5 left
        // over.
        double needed = levels.requiredFor(1) + levels.requiredFor(2);

        assertEquals(needed + 5, levels.award(profile, needed + 5, "quest"));
        assertEquals(3, profile.level());
        assertEquals(5, profile.experience(), 1e-9);
        // Two level-ups give 2 skill points and 6 attribute points: 1 and 3 per level.
        assertEquals(2, profile.skillPoints());
        assertEquals(6, profile.attributePoints());

        Listener cancel = new Listener() {
            @EventHandler
            public void onGain(ExperienceGainEvent event) {
                event.setCancelled(true);
            }
        };
        Bukkit.getPluginManager().registerEvents(cancel, plugin);
        try {
            assertEquals(0, levels.award(profile, 10_000, "quest"));
        } finally {
            HandlerList.unregisterAll(cancel);
        }
        assertEquals(3, profile.level());
        assertEquals(5, profile.experience(), 1e-9);
    }
}
