package com.garvevel.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CombatListenerTest extends PluginTest {

    /** Job 11: a mob killed by a player gives "kill" experience, shared with the party, guild and pet. */
    @Test
    void killExperienceIsSharedWithPartyGuildAndPet() {
        join("W2Hunter");
        join("W2Mate");
        run("CONSOLE", "money W2Hunter 60000", "rpg pet give W2Hunter wolf_pup");
        run("W2Hunter", "W2Hunter: /rpg guild create Hunters W2H", "W2Hunter: /rpg pet summon wolf_pup",
                "W2Hunter: /rpg party create", "W2Hunter: /rpg party invite W2Mate", "W2Mate: /rpg party accept");
        String spawned = run("CONSOLE", "spawn ZOMBIE 2 64 2").get(0);
        String zombie = spawned.substring(spawned.indexOf('#') + 1, spawned.indexOf(' ', spawned.indexOf('#')));
        for (int hit = 0; hit < 40; hit++) {
            if (run("CONSOLE", "attack W2Hunter " + zombie).get(0).endsWith("(dead)")) {
                break;
            }
        }
        List<String> hunter = run("W2Hunter", "wait 2", "W2Hunter: /rpg profile", "W2Hunter: /rpg guild info",
                "W2Hunter: /rpg pet list");
        assertTrue(hunter.contains("Experience: 7.5/100 (7.5%)"), hunter.toString());
        assertTrue(hunter.contains("Level: 1 (7.5/1k)"), hunter.toString());
        assertTrue(hunter.contains("- Wolf Pup (wolf_pup) level 1 7.5/100 [out]"), hunter.toString());
        assertTrue(run("W2Mate", "W2Mate: /rpg profile").contains("Experience: 2.5/100 (2.5%)"));
    }

    /** Players inside a safe zone (the spawn box of config.yml) cannot hurt each other. */
    @Test
    void safeZoneRefusesPvp() {
        join("W2Duelist");
        join("W2Target");
        List<String> seen = run("W2Duelist", "attack W2Duelist W2Target");
        assertTrue(seen.stream().anyMatch(line -> line.contains("PvP is not allowed in a safe zone.")), seen.toString());
        assertEquals(20, Bukkit.getPlayerExact("W2Target").getHealth());
        assertFalse(service(CombatTagService.class).isTagged(Bukkit.getPlayerExact("W2Target")));
    }
}
