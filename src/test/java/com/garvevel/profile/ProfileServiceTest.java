/*
 * Follows one player's profile from join to quit. A listener records each ProfileLoadedEvent while
 * the player joins and picks a class from the menu, and the live profile is then read from
 * ProfileService. After the quit, the profile is gone from the live view and is read back from
 * storage with loadOffline.
 */
package com.garvevel.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ProfileServiceTest extends PluginTest {

    /** Job 6: join loads a profile, fires ProfileLoadedEvent and offers the class menu; quit stores it. */
    @Test
    void joinLoadsAProfileAndQuitStoresIt() throws Exception {
        List<ProfileLoadedEvent> loaded = new ArrayList<>();
        Listener listener = new Listener() {
            @EventHandler
            public void onLoad(ProfileLoadedEvent event) {
                loaded.add(event);
            }
        };
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        try {
            // 25 ticks let the class menu open; slot 10 is the class read back later as "warrior".
            List<String> seen = run("W2Nova", "join W2Nova", "wait 25", "click W2Nova 10 left", "wait 5");
            assertTrue(seen.contains("[opened] Choose Your Class"), seen.toString());
            // The join must fire exactly one load event, and that event is marked as a first join.
            assertEquals(1, loaded.size());
            assertTrue(loaded.get(0).isFirstJoin());
        } finally {
            HandlerList.unregisterAll(listener);
        }
        ProfileService profiles = service(ProfileService.class);
        UUID id = Bukkit.getPlayerExact("W2Nova").getUniqueId();
        PlayerProfile live = profiles.find(id).orElseThrow();
        // 32 is base 20 plus the warrior's 12.
        assertEquals(20 + 12, live.stats().get(Stat.MAX_HEALTH));
        assertTrue(live.stats().modifiers(Stat.MAX_HEALTH).stream().anyMatch(m -> m.source() == ModifierSource.CLASS));

        run("W2Nova", "quit W2Nova", "wait 5");
        assertTrue(profiles.find(id).isEmpty());
        // loadOffline returns a future; get() blocks until the stored profile is read.
        PlayerProfile stored = profiles.loadOffline(id).get().orElseThrow();
        assertEquals("W2Nova", stored.name());
        assertEquals("warrior", stored.classId());
        assertTrue(stored.playtimeSeconds() >= 1, "playtime " + stored.playtimeSeconds());
    }
}
