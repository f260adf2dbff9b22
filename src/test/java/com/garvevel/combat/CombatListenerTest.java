/*
 * Runs combat through console command lines. One test kills a zombie with repeated attacks and
 * reads profile, guild and pet lines to see how the kill experience is split. The other checks
 * that PvP is refused in a safe zone and between party mates, and that a hit elsewhere tags both
 * players.
 */
package com.garvevel.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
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
        // The zombie's id is the text between the first '#' of the spawn reply and the next space.
        String zombie = spawned.substring(spawned.indexOf('#') + 1, spawned.indexOf(' ', spawned.indexOf('#')));
        // Attacks up to 40 times and stops at the first reply ending in "(dead)", so the test does
        // not depend on the damage of each hit.
        for (int hit = 0; hit < 40; hit++) {
            if (run("CONSOLE", "attack W2Hunter " + zombie).get(0).endsWith("(dead)")) {
                break;
            }
        }
        List<String> hunter = run("W2Hunter", "wait 2", "W2Hunter: /rpg profile", "W2Hunter: /rpg guild info",
                "W2Hunter: /rpg pet list");
        // The hunter, the guild and the pet each show 7.5 experience and the party mate 2.5, so
        // the expected lines pin down the split.
        assertTrue(hunter.contains("Experience: 7.5/100 (7.5%)"), hunter.toString());
        assertTrue(hunter.contains("Level: 1 (7.5/1k)"), hunter.toString());
        assertTrue(hunter.contains("- Wolf Pup (wolf_pup) level 1 7.5/100 [out]"), hunter.toString());
        assertTrue(run("W2Mate", "W2Mate: /rpg profile").contains("Experience: 2.5/100 (2.5%)"));
    }

    @Test
    void pvpIsRefusedInSafeZonesAndBetweenPartyMatesAndTagsBothOtherwise() {
        join("W3PvpA");
        join("W3PvpB");
        Player a = Bukkit.getPlayerExact("W3PvpA");
        Player b = Bukkit.getPlayerExact("W3PvpB");
        CombatTagService tags = service(CombatTagService.class);

        // Neither player has moved yet, so the refusal shows that their starting place lies in a
        // safe zone.
        List<String> seen = run("W3PvpA", "attack W3PvpA W3PvpB");
        assertTrue(seen.contains("PvP is not allowed in a safe zone."), seen::toString);
        assertFalse(tags.isTagged(b));

        // Both players are moved one block apart, far from the start.
        run("W3PvpA", "tp W3PvpA 5000 64 5000", "tp W3PvpB 5000 64 5001");
        double before = b.getHealth();
        run("W3PvpA", "attack W3PvpA W3PvpB");
        // The hit must both cost health and tag the attacker and the victim.
        assertTrue(b.getHealth() < before && tags.isTagged(a) && tags.isTagged(b));

        // The same attack between the same players is refused once they share a party.
        seen = run("W3PvpA", "W3PvpA: /rpg party create", "W3PvpA: /rpg party invite W3PvpB",
                "W3PvpB: /rpg party accept", "attack W3PvpA W3PvpB");
        assertTrue(seen.contains("You cannot attack that player."), seen::toString);
    }
}
