/*
 * Checks that stat modifiers on a profile's container combine into one value and drop out again
 * when removed or expired, reading MAX_HEALTH after each change.
 */
package com.garvevel.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.StatModifier.Operation;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatContainerTest extends PluginTest {

    /** (base + ADD) x (1 + sum of MULTIPLY_BASE) x product of (1 + MULTIPLY_TOTAL); expired modifiers drop out. */
    @Test
    void modifiersCombineAndExpire() {
        PlayerProfile profile = new PlayerProfile(UUID.randomUUID(), "W2Calc");
        service(StatService.class).recalculate(profile);
        StatContainer stats = profile.stats();
        assertEquals(20, stats.get(Stat.MAX_HEALTH));

        stats.add(StatModifier.add(Stat.MAX_HEALTH, ModifierSource.EQUIPMENT, 10, "helm"));
        stats.add(StatModifier.temporary(Stat.MAX_HEALTH, ModifierSource.BUFF, Operation.MULTIPLY_BASE, 0.5, 10_000, "buff"));
        stats.add(StatModifier.temporary(Stat.MAX_HEALTH, ModifierSource.BUFF, Operation.MULTIPLY_BASE, 0.25, 60_000, "long"));
        stats.add(StatModifier.multiplyTotal(Stat.MAX_HEALTH, ModifierSource.GUILD, 0.1, "guild"));
        UUID pet = stats.add(StatModifier.multiplyTotal(Stat.MAX_HEALTH, ModifierSource.PET, 1.0, "pet"));
        // Traced: 20 + 10 = 30, the MULTIPLY_BASE sum of 0.75 gives 30 x 1.75 = 52.5, then x 1.1
        // and x 2 for the two MULTIPLY_TOTAL values gives 115.5.
        assertEquals((20 + 10) * 1.75 * 1.1 * 2, stats.get(Stat.MAX_HEALTH), 1e-9);

        assertTrue(stats.remove(pet));
        assertFalse(stats.remove(pet));
        // Twenty seconds on, the 10-second buff has ended but the 60-second one has not, so
        // exactly one is pruned and the call gives true.
        assertTrue(stats.pruneExpired(System.currentTimeMillis() + 20_000));
        // 30 x 1.25 x 1.1 = 41.25; the helm, the long buff and the guild modifier are the three
        // left.
        assertEquals((20 + 10) * 1.25 * 1.1, stats.get(Stat.MAX_HEALTH), 1e-9);
        assertEquals(3, stats.modifiers(Stat.MAX_HEALTH).size());
        assertFalse(stats.pruneExpired(System.currentTimeMillis()));
    }
}
