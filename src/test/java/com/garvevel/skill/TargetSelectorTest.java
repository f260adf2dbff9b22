/*
 * Checks what each TargetMode selects in one fixed scene of a caster, a party mate and three
 * zombies. The numeric arguments to select change per mode. The final flag set to true makes
 * allies selectable: TARGET then picks the mate, and AREA adds the mate to the zombies. The caster
 * and mate are partied first, since that membership decides who counts as an ally.
 */
package com.garvevel.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvevel.PluginTest;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TargetSelectorTest extends PluginTest {

    @Test
    void eachModeSelectsItsTargetsAndSparesPartyMates() {
        // The caster looks along +z; a party mate stands right in front, a zombie behind it,
        // one to the side and one at the back.
        join("W3TsCaster");
        join("W3TsMate");
        run("W3TsCaster", "W3TsCaster: /rpg party create", "W3TsCaster: /rpg party invite W3TsMate",
                "W3TsMate: /rpg party accept", "tp W3TsCaster 2000.5 64 2000.5", "tp W3TsMate 2000.5 64 2001.5");
        Player caster = Bukkit.getPlayerExact("W3TsCaster");
        Player mate = Bukkit.getPlayerExact("W3TsMate");
        LivingEntity front = spawn(2000.5, 2003.5);
        LivingEntity side = spawn(2003.5, 2000.5);
        LivingEntity back = spawn(2000.5, 1997.5);
        TargetSelector selector = service(SkillService.class).targetSelector();

        assertEquals(List.of(caster), selector.select(caster, TargetMode.SELF, 0, 0, 0, false));
        // The mate stands between the caster and the front zombie, yet with the flag false TARGET
        // skips the mate and returns the zombie.
        assertEquals(List.of(front), selector.select(caster, TargetMode.TARGET, 5, 0, 0, false));
        assertEquals(List.of(mate), selector.select(caster, TargetMode.TARGET, 5, 0, 0, true));
        // A 90 cone along +z catches only the front zombie. The side zombie is at 90 degrees to
        // the look and the back one is behind.
        assertEquals(List.of(front), selector.select(caster, TargetMode.CONE, 4, 0, 90, false));
        // Each zombie is three blocks away, inside the 4 area, and the caster is not included.
        assertEquals(Set.of(front, side, back), Set.copyOf(selector.select(caster, TargetMode.AREA, 0, 4, 0, false)));
        assertEquals(Set.of(front, side, back, mate),
                Set.copyOf(selector.select(caster, TargetMode.AREA, 0, 4, 0, true)));
        // LOCATION returns only the zombie three blocks ahead, not the mate one block ahead.
        assertEquals(List.of(front), selector.select(caster, TargetMode.LOCATION, 3, 1.6, 0, false));
        // PROJECTILE returns no targets from select, even with the zombie in line.
        assertEquals(List.of(), selector.select(caster, TargetMode.PROJECTILE, 10, 3, 0, false));
    }

    /**
     * Same lookup as SkillServiceTest.spawn: the first living non-player within 0.1 blocks, or an
     * AssertionError.
     */
    private static LivingEntity spawn(double x, double z) {
        run("CONSOLE", "spawn zombie " + x + " 64 " + z);
        Location at = new Location(Bukkit.getWorld("world"), x, 64, z);
        for (Entity entity : at.getWorld().getNearbyEntities(at, 0.1, 0.1, 0.1)) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                return living;
            }
        }
        throw new AssertionError("nothing spawned at " + at);
    }
}
