/*
 * Drives quests through player commands and journal clicks, and also by calling QuestService.track
 * directly. Direct calls go through onMain, which schedules the work on the server's main thread
 * and waits for it; progress is then read with QuestService.progressOf. Each test uses its own
 * player, whose class menu arrive() closes first. The test that edits quests.yml restores the file
 * and reloads in a finally block.
 */
package com.garvevel.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 28 and 29: the journal, the quest commands, objectives from play, claims and resets. */
class QuestJobTest extends PluginTest {

    private static QuestService quests() {
        return service(QuestService.class);
    }

    /** Joins and closes the class prompt that opens shortly after a first join. */
    private static void arrive(String name) {
        join(name);
        run(name, "wait 30", "close " + name);
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * If work throws, done never completes, and get() fails with a timeout after 5 s rather than
     * passing the error on.
     */
    private static void onMain(Runnable work) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            work.run();
            done.complete(null);
        });
        done.get(5, TimeUnit.SECONDS);
    }

    private static void track(String name, ObjectiveType type, String target, int amount) throws Exception {
        Player player = Bukkit.getPlayerExact(name);
        onMain(() -> quests().track(player, type, target, amount));
    }

    /**
     * Throws if the player holds no progress for that quest.
     */
    private static QuestProgress progress(String name, String questId) {
        return quests().progressOf(Bukkit.getPlayerExact(name).getUniqueId(), questId).orElseThrow();
    }

    @Test
    void journalTabsAcceptAbandonAndAdminCommands() {
        arrive("W5Ola");
        arrive("W5Pat");
        // op makes W5Ola an operator, the player who later gives and resets quests for W5Pat.
        run("W5Ola", "op W5Ola", "W5Ola: /rpg quest");
        assertTrue(has(run("CONSOLE", "view W5Ola"), "Cellar Cleanup"));
        // Slot 49 switches the journal tab; the next view shows the Available tab.
        assertTrue(has(run("CONSOLE", "click W5Ola 49", "view W5Ola"), "Showing: Available"));
        // Slot 10 on the Available tab accepts First Steps.
        assertTrue(has(run("W5Ola", "click W5Ola 10"), "Quest accepted: First Steps"));
        // Two more tab clicks reach a view that lists the quest just taken.
        run("W5Ola", "click W5Ola 49", "click W5Ola 49");
        assertTrue(has(run("CONSOLE", "view W5Ola"), "First Steps"));
        // Shift-right on the quest's slot abandons it.
        assertTrue(has(run("W5Ola", "click W5Ola 11 shift_right"), "Quest abandoned: First Steps"));
        run("W5Ola", "close W5Ola");

        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest list"), "daily_hunt Daily Hunt daily, level 1"));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest accept nothing"), "There is no such quest."));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest accept daily_hunt"), "Quest accepted: Daily Hunt"));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest track daily_hunt"), "Kill skeletons 0/5"));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest claim daily_hunt"), "Daily Hunt is not complete yet."));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest abandon daily_hunt"), "Quest abandoned: Daily Hunt"));
        // W5Pat is not an operator, so giving is refused.
        assertTrue(has(run("W5Pat", "W5Pat: /rpg quest give W5Pat daily_hunt"), "You do not have permission"));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest give W5Pat daily_hunt"), "Gave Daily Hunt to W5Pat."));
        assertTrue(progress("W5Pat", "daily_hunt").isActive());
        // Giving still checks the quest's level requirement.
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest give W5Pat weekly_bounty"), "Weekly Bounty needs level 3."));
        assertTrue(has(run("W5Ola", "W5Ola: /rpg quest reset W5Pat daily_hunt"), "Reset Daily Hunt for W5Pat."));
    }

    @Test
    void objectivesAdvanceFromPlay() {
        arrive("W5Quy");
        // The skill is given first so the later cast can count.
        run("W5Quy", "rpg skills give W5Quy fireball 1",
                "W5Quy: /rpg quest accept first_steps", "tp W5Quy 100 64 100", "spawn ZOMBIE 103 64 100");
        // The spawned zombie is found by type and x 103; max picks the highest id if several
        // match.
        int zombie = Bukkit.getWorlds().get(0).getEntities().stream()
                .filter(e -> e.getType().name().equals("ZOMBIE") && e.getLocation().getX() == 103.0)
                .mapToInt(e -> ((standin.entity.BaseEntity) e).id()).max().orElseThrow();
        // Attacks up to 40 times, stopping once no entity with that id remains.
        for (int hit = 0; hit < 40 && Bukkit.getWorlds().get(0).getEntities().stream()
                .anyMatch(e -> ((standin.entity.BaseEntity) e).id() == zombie); hit++) {
            run("W5Quy", "attack W5Quy " + zombie);
        }
        run("W5Quy", "W5Quy: /rpg cast fireball", "give W5Quy bone 5");
        // Dropped from the player's own inventory (raw slot 32 is the first hotbar slot), then picked up again.
        var inventory = Bukkit.getPlayerExact("W5Quy").getInventory();
        int slot = 0;
        while (inventory.getItem(slot) == null || inventory.getItem(slot).getType() != org.bukkit.Material.BONE) slot++;
        int raw = 32 + slot;
        // Each drop click throws a bone out of the found hotbar slot.
        for (int bone = 0; bone < 5; bone++) run("W5Quy", "click W5Quy " + raw + " drop");
        // After 25 ticks the bones are picked up; the teleport meets the location objective and
        // level 5 the level objective.
        run("W5Quy", "wait 25", "tp W5Quy 0 100 1990", "wait 25", "rpg level W5Quy 5", "wait 2");

        QuestProgress steps = progress("W5Quy", "first_steps");
        assertEquals(5, steps.progress(0));
        assertEquals(1, steps.progress(1));
        // Damage depends on the hits dealt, so only a floor is checked.
        assertTrue(steps.progress(2) >= 20);
        assertEquals(1, steps.progress(3));
        QuestProgress cellar = progress("W5Quy", "cellar_cleanup");
        assertEquals(1, cellar.progress(0));
        assertEquals(5, cellar.progress(1));
    }

    @Test
    void eachObjectiveTypeCountsOnlyItsTargetAndClaimPaysOnce() throws Exception {
        arrive("W5Rex");
        run("W5Rex", "W5Rex: /rpg quest accept first_steps");
        track("W5Rex", ObjectiveType.REACH_LEVEL, "*", 3);
        // Level reports keep the highest value: 3 then 4 gives 4, not 7.
        track("W5Rex", ObjectiveType.REACH_LEVEL, "*", 4);
        track("W5Rex", ObjectiveType.CAST_SKILL, "fireball", 3);
        track("W5Rex", ObjectiveType.DEAL_DAMAGE, "zombie", 150);
        // A point at x 500 does not count for the location objective, which stays at 0.
        track("W5Rex", ObjectiveType.REACH_LOCATION, "world,500.0,100.0,1990.0", 1);
        QuestProgress steps = progress("W5Rex", "first_steps");
        assertEquals(4, steps.progress(0));
        assertEquals(0, steps.progress(3));
        assertTrue(steps.isActive());
        track("W5Rex", ObjectiveType.REACH_LEVEL, "*", 5);
        track("W5Rex", ObjectiveType.DEAL_DAMAGE, "skeleton", 80);
        track("W5Rex", ObjectiveType.REACH_LOCATION, "world,3.0,100.0,1992.0", 1);
        // 150 + 80 damage would make 230, but the objective counts no higher than 200.
        assertEquals(200, steps.progress(2));
        assertTrue(steps.isCompleted());
        // The first claim pays; afterwards the quest is neither claimable nor open to accept
        // again.
        assertTrue(has(run("W5Rex", "W5Rex: /rpg quest claim first_steps"), "Claimed First Steps: $100.00"));
        assertTrue(has(run("W5Rex", "W5Rex: /rpg quest claim first_steps"), "not complete yet"));
        assertTrue(has(run("W5Rex", "W5Rex: /rpg quest accept first_steps"), "has already been completed"));

        run("W5Rex", "W5Rex: /rpg quest accept into_the_crypt");
        // A wrong dungeon and a wrong boss count nothing toward the crypt objectives.
        track("W5Rex", ObjectiveType.CLEAR_DUNGEON, "spider_nest", 1);
        track("W5Rex", ObjectiveType.KILL_BOSS, "spider_queen", 1);
        QuestProgress crypt = progress("W5Rex", "into_the_crypt");
        assertEquals(0, crypt.progress(0) + crypt.progress(1));
        track("W5Rex", ObjectiveType.CLEAR_DUNGEON, "crypt", 1);
        track("W5Rex", ObjectiveType.KILL_BOSS, "crypt_lord", 1);
        assertTrue(crypt.isCompleted());
        // The claim output includes the reward message naming the player.
        assertTrue(has(run("CONSOLE", "W5Rex: /rpg quest claim into_the_crypt"), "W5Rex cleared the crypt"));

        track("W5Rex", ObjectiveType.KILL_MOB, "skeleton", 10);
        track("W5Rex", ObjectiveType.KILL_MOB, "zombie", 12);
        track("W5Rex", ObjectiveType.COLLECT_ITEM, "bone", 5);
        QuestProgress cellar = progress("W5Rex", "cellar_cleanup");
        assertEquals(10, cellar.progress(0));
        assertTrue(cellar.isCompleted());
    }

    @Test
    void dailyQuestReopensOnceItsResetIsDue() throws Exception {
        arrive("W5Sal");
        run("W5Sal", "W5Sal: /rpg quest accept daily_hunt");
        // The two kill reports complete the quest, so the claim succeeds.
        track("W5Sal", ObjectiveType.KILL_MOB, "skeleton", 5);
        track("W5Sal", ObjectiveType.KILL_MOB, "spider", 5);
        assertTrue(has(run("W5Sal", "W5Sal: /rpg quest claim daily_hunt"), "Claimed Daily Hunt"));
        QuestProgress daily = progress("W5Sal", "daily_hunt");
        // Claiming sets the next reset in the future, so accepting again is refused.
        assertTrue(daily.resetsAt() > System.currentTimeMillis());
        assertTrue(has(run("W5Sal", "W5Sal: /rpg quest accept daily_hunt"), "not available again yet"));

        // Pulls the reset time into the past on the main thread so the rejoin finds it due.
        onMain(() -> daily.resetsAt(System.currentTimeMillis() - 1));
        run("W5Sal", "quit W5Sal", "wait 10");
        join("W5Sal");
        QuestProgress reopened = progress("W5Sal", "daily_hunt");
        assertTrue(reopened.isActive());
        // Reopened progress starts from zero while keeping the completion count.
        assertEquals(0, reopened.progress(0));
        assertEquals(1, reopened.completions());
    }

    @Test
    void refusalsForLevelPrerequisiteAndAFullJournal() throws Exception {
        arrive("W5Tom");
        assertTrue(has(run("W5Tom", "W5Tom: /rpg quest accept weekly_bounty"), "Weekly Bounty needs level 3."));
        assertTrue(has(run("W5Tom", "W5Tom: /rpg quest accept into_the_crypt"), "Finish the earlier quests before Into the Crypt."));
        File file = new File(plugin.getDataFolder(), "quests.yml");
        String original = Files.readString(file.toPath());
        try {
            // With room for only one active quest, the journal refuses another accept.
            Files.writeString(file.toPath(), original.replace("maximum-active-quests: 20", "maximum-active-quests: 1"));
            run("CONSOLE", "rpg reload");
            assertTrue(has(run("W5Tom", "W5Tom: /rpg quest accept daily_hunt"), "Your journal is full"));
        } finally {
            Files.writeString(file.toPath(), original);
            run("CONSOLE", "rpg reload");
        }
        // Once the original file is restored and reloaded, the same accept goes through.
        assertTrue(has(run("W5Tom", "W5Tom: /rpg quest accept daily_hunt"), "Quest accepted: Daily Hunt"));
    }
}
