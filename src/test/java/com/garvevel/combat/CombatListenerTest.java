package com.garvevel.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CombatListenerTest extends PluginTest {

    @Test
    void pvpIsRefusedInSafeZonesAndBetweenPartyMatesAndTagsBothOtherwise() {
        join("W3PvpA");
        join("W3PvpB");
        Player a = Bukkit.getPlayerExact("W3PvpA");
        Player b = Bukkit.getPlayerExact("W3PvpB");
        CombatTagService tags = service(CombatTagService.class);

        List<String> seen = run("W3PvpA", "attack W3PvpA W3PvpB");
        assertTrue(seen.contains("PvP is not allowed in a safe zone."), seen::toString);
        assertFalse(tags.isTagged(b));

        run("W3PvpA", "tp W3PvpA 5000 64 5000", "tp W3PvpB 5000 64 5001");
        double before = b.getHealth();
        run("W3PvpA", "attack W3PvpA W3PvpB");
        assertTrue(b.getHealth() < before && tags.isTagged(a) && tags.isTagged(b));

        seen = run("W3PvpA", "W3PvpA: /rpg party create", "W3PvpA: /rpg party invite W3PvpB",
                "W3PvpB: /rpg party accept", "attack W3PvpA W3PvpB");
        assertTrue(seen.contains("You cannot attack that player."), seen::toString);
    }
}
