/*
 * Exercises skill learning, binding and casting for a Mage, both through chat commands and clicks
 * replayed by run and through direct SkillService calls. The helpers at the bottom build the
 * state: mage joins a player, forces the Mage class and sets skill points; learn puts a skill at
 * rank 1 without spending points; spawn finds the mob a console command created. Each test uses
 * its own player names and coordinates.
 */
package com.garvevel.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.api.event.SkillUnlockEvent;
import com.garvevel.classes.ClassService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.resource.ResourceType;
import com.garvevel.skill.SkillService.CastResult;
import com.garvevel.skill.SkillService.Unlockable;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatModifier;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class SkillServiceTest extends PluginTest {

    @Test
    void treeLearnsWithPointsAndOpensInfoAndBindMenus() {
        // One point is exactly enough to learn Fireball once, which the "0 points left" message
        // confirms.
        PlayerProfile profile = mage("W3SkTree", 1);
        // Slot 11 holds Fireball in the tree: a left click learns it, a right click opens its info
        // menu, and a shift-right click opens the bind menu. There, clicking slot 18 binds it to
        // hotbar index 0, as boundSkill(0) checks below.
        List<String> seen = run("W3SkTree", "W3SkTree: /rpg skills", "click W3SkTree 11 left",
                "click W3SkTree 11 right", "close W3SkTree", "W3SkTree: /rpg skills", "click W3SkTree 11 shift_right",
                "click W3SkTree 18 left", "close W3SkTree");
        assertTrue(seen.contains("You learned Fireball! (0 points left)"), seen::toString);
        assertTrue(seen.contains("[opened] Fireball"), seen::toString);
        assertTrue(seen.contains("[opened] Bind Fireball"), seen::toString);
        assertEquals(1, profile.skillLevel("fireball"));
        assertEquals("fireball", profile.boundSkill(0));

        // Reset refunds the spent point and drops Fireball back to rank 0.
        run("W3SkTree", "W3SkTree: /rpg skills reset");
        assertEquals(1, profile.skillPoints());
        assertEquals(0, profile.skillLevel("fireball"));
    }

    @Test
    void bindCommandBindsAndClearsASlot() {
        PlayerProfile profile = mage("W3SkBind", 0);
        learn(profile, "frost_nova");
        // The command takes a 1-based slot number, so slot 3 is stored at index 2.
        run("W3SkBind", "W3SkBind: /rpg bind frost_nova 3");
        assertEquals("frost_nova", profile.boundSkill(2));
        run("W3SkBind", "W3SkBind: /rpg bind clear 3");
        assertNull(profile.boundSkill(2));
    }

    @Test
    void castsByCommandAndByTheHeldBoundSlot() {
        PlayerProfile profile = mage("W3SkCast", 0);
        learn(profile, "frost_nova");
        learn(profile, "fireball");
        // Casting at the join location is refused as a safe zone (see castRefusedInSafeZone...),
        // so the caster is moved out first.
        run("W3SkCast", "tp W3SkCast 1000.5 64 1000.5");
        // The zombie stands two blocks from the caster along z.
        LivingEntity zombie = spawn("zombie", 1000.5, 64, 1002.5);
        double mana = profile.resources().current(ResourceType.MANA);

        List<String> seen = run("W3SkCast", "W3SkCast: /rpg cast frost_nova");
        assertTrue(seen.contains("[action bar] Frost Nova rank 1 • 1 targets"), seen::toString);
        // 20 is a zombie's full health, so any damage shows.
        assertTrue(zombie.getHealth() < 20D);
        assertTrue(profile.resources().current(ResourceType.MANA) < mana - 25D);

        double afterNova = zombie.getHealth();
        // Fireball is bound to slot 1, which is index 0, and that hotbar slot is held, so the
        // right click casts it. The last wait gives the fireball time to hit.
        run("W3SkCast", "W3SkCast: /rpg bind fireball 1", "hold W3SkCast 0", "wait 12", "use W3SkCast right", "wait 4");
        assertTrue(zombie.getHealth() < afterNova, "the fireball hit: " + zombie.getHealth());
    }

    @Test
    void unlockRefusesWithoutPointsPrerequisiteOrRoomAndWhenCancelled() {
        PlayerProfile profile = mage("W3SkRule", 0);
        Player player = Bukkit.getPlayerExact("W3SkRule");
        SkillService skills = service(SkillService.class);
        // mage gave no points, so this is the first rule unlock trips.
        assertEquals(Unlockable.NO_SKILL_POINTS, skills.unlock(profile, player, skill("fireball")));

        profile.skillPoints(5);
        // Blink needs a skill that is not yet learned, so it fails on the prerequisite even with
        // points to spend.
        assertEquals(Unlockable.MISSING_PREREQUISITE, skills.unlock(profile, player, skill("blink")));
        // setLevel puts Fireball at rank 5, and unlock then answers MAX_LEVEL.
        skills.setLevel(profile, skill("fireball"), 5);
        assertEquals(Unlockable.MAX_LEVEL, skills.unlock(profile, player, skill("fireball")));

        // Cancelling every SkillUnlockEvent turns an otherwise valid unlock into DISABLED.
        Listener veto = new Listener() {
            @EventHandler
            public void on(SkillUnlockEvent event) {
                event.setCancelled(true);
            }
        };
        Bukkit.getPluginManager().registerEvents(veto, plugin);
        try {
            assertEquals(Unlockable.DISABLED, skills.unlock(profile, player, skill("frost_nova")));
        } finally {
            HandlerList.unregisterAll(veto);
        }
        // The vetoed unlock leaves no rank and no spent point; setLevel above spent none either.
        assertEquals(0, profile.skillLevel("frost_nova"));
        assertEquals(5, profile.skillPoints());
    }

    @Test
    void castRefusedInSafeZoneWithoutResourcesAndOnCooldown() {
        PlayerProfile profile = mage("W3SkNo", 0);
        learn(profile, "frost_nova");
        Player player = Bukkit.getPlayerExact("W3SkNo");
        SkillService skills = service(SkillService.class);
        // The player still stands where join placed them, which counts as a safe zone.
        assertEquals(CastResult.SAFE_ZONE, skills.cast(player, profile, "frost_nova"));

        // At 1100 the safe zone no longer applies, so the later refusals come from mana and
        // cooldown.
        run("W3SkNo", "tp W3SkNo 1100 64 1100");
        profile.resources().set(ResourceType.MANA, 0D);
        assertEquals(CastResult.NOT_ENOUGH_RESOURCES, skills.cast(player, profile, "frost_nova"));
        profile.resources().set(ResourceType.MANA, 100D);
        assertEquals(CastResult.SUCCESS, skills.cast(player, profile, "frost_nova"));
        // The wait is shorter than Frost Nova's cooldown, so a third cast right after the
        // successful one is refused.
        run("W3SkNo", "wait 12");
        assertEquals(CastResult.ON_COOLDOWN, skills.cast(player, profile, "frost_nova"));
    }

    @Test
    void damageEffectHurtsThroughTheDamageEngine() {
        PlayerProfile caster = mage("W3SkDmgA", 0);
        learn(caster, "frost_nova");
        // Adding -1 critical chance rules out crits, so the damage is predictable.
        caster.stats().add(StatModifier.add(Stat.CRITICAL_CHANCE, ModifierSource.BUFF, -1D, "no crits"));
        join("W3SkDmgB");
        PlayerProfile victimProfile = profile("W3SkDmgB");
        // A resistance of 0.5 halves incoming ice damage.
        victimProfile.stats().add(StatModifier.add(Stat.ICE_RESISTANCE, ModifierSource.BUFF, 0.5D, "test"));
        run("W3SkDmgA", "tp W3SkDmgA 1200.5 64 1200.5", "tp W3SkDmgB 1200.5 64 1202.5");
        Player victim = Bukkit.getPlayerExact("W3SkDmgB");
        double before = victim.getHealth();

        run("W3SkDmgA", "W3SkDmgA: /rpg cast frost_nova");
        // Frost Nova rank 1 deals 7 ice damage; the victim resists half of it.
        assertEquals(before - 3.5D, victim.getHealth(), 0.6D);
    }

    /** A joined Mage with the given skill points. */
    private static PlayerProfile mage(String name, int points) {
        join(name);
        PlayerProfile profile = profile(name);
        ClassService classes = service(ClassService.class);
        classes.force(profile, classes.byId("mage").orElseThrow());
        profile.skillPoints(points);
        return profile;
    }

    private static void learn(PlayerProfile profile, String skillId) {
        // Sets rank 1 directly, so skill points stay as they were.
        service(SkillService.class).setLevel(profile, skill(skillId), 1);
    }

    private static SkillDefinition skill(String id) {
        return service(SkillService.class).byId(id).orElseThrow();
    }

    private static PlayerProfile profile(String name) {
        return service(ProfileService.class).find(Bukkit.getPlayerExact(name)).orElseThrow();
    }

    /**
     * Returns the first living entity that is not a player within 0.1 blocks of the requested
     * point. If none is found, the test fails with an AssertionError.
     */
    private static LivingEntity spawn(String type, double x, double y, double z) {
        run("CONSOLE", "spawn " + type + " " + x + " " + y + " " + z);
        Location at = new Location(Bukkit.getWorld("world"), x, y, z);
        for (Entity entity : at.getWorld().getNearbyEntities(at, 0.1, 0.1, 0.1)) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                return living;
            }
        }
        throw new AssertionError("nothing spawned at " + at);
    }
}
