/*
 * Acts as an outside plugin would: it loads the API from the Bukkit services manager, listens for
 * LevelUpEvent under another plugin, and awards exactly the experience level 1 needs. It expects
 * one level-up to 2, seen by the profile, the listener and /rpg profile.
 */
package com.garvevel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.api.event.LevelUpEvent;
import com.garvevel.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class GarveVelAPITest extends PluginTest {
    @Test
    void anotherPluginFindsTheApiAwardsExperienceAndHearsTheLevelUp() {
        join("W1Api");
        List<Integer> heard = new ArrayList<>();
        // The listener is registered under the plugin named Vault, so the event is delivered to a
        // listener owned by a plugin other than GarveVel.
        Plugin other = Bukkit.getPluginManager().getPlugin("Vault");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onLevelUp(LevelUpEvent event) {
                heard.add(event.newLevel());
            }
        }, other);

        GarveVelAPI api = Bukkit.getServicesManager().load(GarveVelAPI.class);
        PlayerProfile profile = api.profile(Bukkit.getPlayerExact("W1Api")).orElseThrow();
        // experienceRequired(1) is the amount to leave level 1, so exactly one level-up (1 to 2)
        // is expected and the listener hears only 2.
        api.awardExperience(profile, api.experienceRequired(1), "test");
        assertEquals(2, profile.level());
        assertEquals(List.of(2), heard);
        // The check is loose: any profile line containing the digit 2 passes.
        assertTrue(run("W1Api", "W1Api: /rpg profile").stream().anyMatch(line -> line.contains("2")));
    }
}
