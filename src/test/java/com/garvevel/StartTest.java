/*
 * Checks what start-up leaves behind on the running plugin: each listed config file and the
 * garvevel.db database exist in the data folder, the services manager hands out the same API
 * object the plugin holds, and the rpg command is registered. It also checks that a joined
 * player's /rpg help lists /rpg stats. The join and run helpers and the plugin field are inherited
 * from PluginTest.
 */
package com.garvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.api.GarveVelAPI;
import com.garvevel.core.config.ConfigService;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void startCopiesTheFilesCreatesTheDatabaseRegistersRpgAndPublishesTheApi() {
        assertTrue(plugin.isEnabled());
        for (String name : List.of(ConfigService.MAIN, ConfigService.DATABASE, ConfigService.MESSAGES, ConfigService.STATS,
                ConfigService.CLASSES, ConfigService.SKILLS, ConfigService.DAMAGE, ConfigService.ITEMS, ConfigService.BOSSES,
                ConfigService.DUNGEONS, ConfigService.QUESTS, ConfigService.ECONOMY, ConfigService.SOCIAL, ConfigService.GUILDS,
                ConfigService.PETS, ConfigService.MOBS)) {
            // The file name is passed as the failure message, so a failing check names the missing
            // file.
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
        assertTrue(new File(plugin.getDataFolder(), "garvevel.db").isFile());
        assertEquals(plugin.api(), Bukkit.getServicesManager().load(GarveVelAPI.class));
        assertNotNull(plugin.getCommand("rpg"));
        // The player must join first so that a sender named W1Start exists for the command line
        // below.
        join("W1Start");
        assertTrue(run("W1Start", "W1Start: /rpg help").stream().anyMatch(l -> l.contains("/rpg stats")));
    }
}
