package com.garvevel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.api.GarveVelAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void startsAndPublishesTheApi() {
        assertTrue(plugin.isEnabled());
        assertNotNull(Bukkit.getServicesManager().getRegistration(GarveVelAPI.class));
        assertTrue(run("Ann", "join Ann", "wait 20", "Ann: /rpg help").stream().anyMatch(l -> l.contains("/rpg")));
    }
}
