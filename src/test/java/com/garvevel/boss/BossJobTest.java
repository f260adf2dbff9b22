/*
 * Drives /rpg boss through command lines (list, spawn, threat, active, clear) and checks the phase
 * and loot rules. spawnedId finds the entity id of the boss a spawn command created, so the tests
 * can attack and kill it by id. The three tests cover threat order with loot for every fighter, a
 * phase change after health is forced down, and top-damage loot that reaches only the highest
 * contributor.
 */
package com.garvevel.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.entity.BaseEntity;

/** Job 24: /rpg boss, and the phase and loot rules a fight rests on. */
class BossJobTest extends PluginTest {

    /**
     * Takes a copy of the active instances before the spawn command, then returns the id of the
     * first instance missing from that copy. orElseThrow fails the test if the spawn added none.
     */
    private static int spawnedId(String player, String bossId) {
        List<BossInstance> before = List.copyOf(service(BossService.class).activeInstances());
        assertTrue(run(player, player + ": /rpg boss spawn " + bossId).stream().anyMatch(l -> l.startsWith("Spawned")));
        return service(BossService.class).activeInstances().stream().filter(i -> !before.contains(i))
                .map(i -> ((BaseEntity) i.entity()).id()).findFirst().orElseThrow();
    }

    /**
     * Substring match: passes if any line contains the text anywhere.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void spawnFightThreatAndLootForEveryFighter() {
        join("W5Bea");
        join("W5Cal");
        assertTrue(has(run("W5Bea", "W5Bea: /rpg boss list"), "crypt_lord Crypt Lord level 10"));
        assertTrue(has(run("W5Bea", "W5Bea: /rpg boss spawn nobody"), "Unknown boss nobody."));
        int id = spawnedId("W5Bea", "crypt_lord");
        // Hits of about 10 and no crits: a hit of 1 decays under 1 at the next tick and is dropped,
        // so the order would hang on how many ticks pass between the lines.
        for (String fighter : List.of("W5Bea", "W5Cal")) {
            StatContainer stats = service(ProfileService.class).find(Bukkit.getPlayerExact(fighter)).orElseThrow().stats();
            stats.add(StatModifier.add(Stat.CRITICAL_CHANCE, ModifierSource.BUFF, -1D, "test"));
            stats.add(StatModifier.add(Stat.ATTACK_DAMAGE, ModifierSource.BUFF, 9D, "test"));
        }
        // With the same modifiers on both fighters, W5Bea hits twice and W5Cal three times, so
        // W5Cal should hold more threat.
        run("W5Bea", "attack W5Bea " + id, "attack W5Bea " + id, "attack W5Cal " + id, "attack W5Cal " + id,
                "attack W5Cal " + id);
        List<String> threat = run("W5Bea", "W5Bea: /rpg boss threat");
        assertTrue(has(threat, "Threat on Crypt Lord"));
        // The first line starting with each name is located, and W5Cal's smaller index means W5Cal
        // is ranked above W5Bea.
        assertTrue(threat.indexOf(threat.stream().filter(l -> l.startsWith("W5Cal")).findFirst().orElseThrow())
                < threat.indexOf(threat.stream().filter(l -> l.startsWith("W5Bea")).findFirst().orElseThrow()));
        assertTrue(has(run("W5Bea", "W5Bea: /rpg boss active"), "Awakened"));

        // The count taken before the kill lets the check below look only at messages W5Cal
        // received afterwards.
        List<String> cal = server.received("W5Cal");
        int calBefore = cal.size();
        // The wait belongs to the same run, so lines sent while it passes are collected too.
        List<String> bea = run("W5Bea", "kill " + id, "wait 2");
        assertTrue(has(bea, "Loot from Crypt Lord"));
        assertTrue(has(bea, "has been laid to rest"));
        // W5Cal did not issue the kill but must still get a loot message, because loot goes to
        // every fighter.
        assertTrue(has(server.received("W5Cal").subList(calBefore, server.received("W5Cal").size()), "Loot from Crypt Lord"));
        // After death the boss must no longer be among the active instances.
        assertFalse(service(BossService.class).activeInstances().stream().anyMatch(i -> ((BaseEntity) i.entity()).id() == id));
    }

    @Test
    void phaseChangesBelowItsHealthFractionAndClearRemovesTheBoss() {
        join("W5Dot");
        run("W5Dot", "tp W5Dot 300 64 300");
        int id = spawnedId("W5Dot", "crypt_lord");
        BossInstance boss = service(BossService.class).activeInstances().stream()
                .filter(i -> ((BaseEntity) i.entity()).id() == id).findFirst().orElseThrow();
        run("W5Dot", "attack W5Dot " + id);
        // server.run is called directly because this wait's output is not needed.
        server.run("wait 1");
        // Health is forced to 150, below the fraction that starts the Frenzy phase; the next
        // attack and the wait let the phase change be seen.
        boss.entity().setHealth(150);
        List<String> seen = run("W5Dot", "attack W5Dot " + id, "wait 25");
        assertTrue(has(seen, "calls the dead"));
        assertEquals("Frenzy", boss.currentPhase().name());
        assertTrue(has(run("W5Dot", "W5Dot: /rpg boss clear"), "Removed"));
        // Either a dead or an invalid entity counts as removed.
        assertTrue(boss.entity().isDead() || !boss.entity().isValid());
    }

    @Test
    void topDamageLootGoesToTheHighestContributorOnly() {
        join("W5Eli");
        join("W5Fay");
        // W5Fay is raised to level 3 and accepts the weekly bounty, whose kill_boss objective the
        // boss defeat completes below.
        run("W5Eli", "tp W5Eli 600 64 600", "tp W5Fay 600 64 600", "rpg level W5Fay 3", "W5Fay: /rpg quest accept weekly_bounty");
        int id = spawnedId("W5Eli", "spider_queen");
        // W5Eli hits once and W5Fay three times, which makes W5Fay the top contributor.
        run("W5Eli", "attack W5Eli " + id, "attack W5Fay " + id, "attack W5Fay " + id, "attack W5Fay " + id);
        int eliBefore = server.received("W5Eli").size();
        List<String> fay = run("W5Fay", "kill " + id, "wait 2");
        assertTrue(has(fay, "Loot from Spider Queen"));
        // BossDefeatEvent advances the kill_boss objective of the weekly quest.
        assertTrue(has(fay, "Quest complete: Weekly Bounty"));
        // Only lines W5Eli received after the kill are checked, and none may mention loot.
        assertFalse(has(server.received("W5Eli").subList(eliBefore, server.received("W5Eli").size()), "Loot from"));
    }
}
