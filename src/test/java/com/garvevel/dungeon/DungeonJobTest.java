/*
 * Drives dungeon runs end to end through scripted server commands and DungeonService. It covers
 * entry from the menu, waves and the boss, shared party lives, the time limit, the queue, boards,
 * admin close and the difficulty rules. Each test joins its own uniquely named players through
 * arrive and reads outcomes from the lines that run returns. runOf and consoleId turn a player or
 * a tracked mob into the DungeonInstance or numeric id that later steps need. Work that has to
 * happen inside a scheduler task, such as starting a run or joining the queue directly, goes
 * through onMain, which blocks the test until that task returns.
 */
package com.garvevel.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.entity.BaseEntity;

/** Jobs 25 to 27: dungeon runs solo, with a party and through the queue, and their boards. */
class DungeonJobTest extends PluginTest {

    /**
     * Looks up the registered service on every call instead of caching it.
     */
    private static DungeonService dungeons() {
        return service(DungeonService.class);
    }

    /** Joins and closes the class prompt that opens shortly after a first join. */
    private static void arrive(String name) {
        join(name);
        run(name, "wait 30", "close " + name);
    }

    /**
     * Substring match, so the check passes when any returned line contains the text anywhere.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * orElseThrow fails the test with NoSuchElementException when the named player is not in a
     * run.
     */
    private static DungeonInstance runOf(String name) {
        return dungeons().runOf(Bukkit.getPlayerExact(name).getUniqueId()).orElseThrow();
    }

    /**
     * Converts an entity UUID into the numeric id that the kill and attack commands take; if the
     * entity no longer exists, getEntity returns null and this throws.
     */
    private static int consoleId(UUID entityId) {
        return ((BaseEntity) Bukkit.getEntity(entityId)).id();
    }

    /**
     * Waits up to five seconds for the task's value; if work throws, the future is never
     * completed, so the failure shows up as a timeout.
     */
    private static <T> T onMain(Supplier<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> result.complete(work.get()));
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    void soloRunFromTheMenuClearsWavesAndBossAndKeepsTheTime() {
        arrive("W5Gus");
        run("W5Gus", "W5Gus: /rpg dungeon");
        // After one right click on slot 10 the menu shows Hard; two more right clicks bring it to
        // Easy, and the plain click that follows enters at that difficulty.
        assertTrue(has(run("CONSOLE", "click W5Gus 10 right", "view W5Gus"), "Sunken Crypt (Hard)"));
        run("W5Gus", "click W5Gus 10 right", "click W5Gus 10 right");
        assertTrue(has(run("W5Gus", "click W5Gus 10", "wait 5"), "You entered Sunken Crypt (Easy)"));
        assertTrue(has(run("W5Gus", "wait 120"), "Stage 1/3: Flooded Hall"));

        DungeonInstance instance = runOf("W5Gus");
        List<UUID> mobs = instance.trackedMobs();
        // Stage one tracks six mobs: five are killed first to show that the stage index stays 0
        // until the sixth dies.
        assertEquals(6, mobs.size());
        // Easy scales wave mobs to 75% of a zombie's 20 health.
        assertEquals(15.0, ((LivingEntity) Bukkit.getEntity(mobs.get(0))).getMaxHealth(), 0.01);
        // kill takes the numeric console id, not the UUID, hence consoleId.
        for (UUID mob : mobs.subList(0, 5)) run("W5Gus", "kill " + consoleId(mob));
        assertEquals(0, instance.stageIndex());
        assertTrue(has(run("W5Gus", "kill " + consoleId(mobs.get(5))), "Stage 2/3: Quiet Chapel"));
        // The second stage ends while the test only waits, with no kills.
        assertTrue(has(run("W5Gus", "wait 280"), "Stage 3/3: The Crypt Lord"));

        // The boss id is read only after stage three has started.
        int boss = consoleId(instance.activeBossEntityId());
        List<String> end = run("W5Gus", "attack W5Gus " + boss, "kill " + boss, "wait 5");
        assertTrue(has(end, "You cleared Sunken Crypt (Easy)"));
        assertTrue(has(end, "Rewards from Sunken Crypt"));
        assertFalse(dungeons().isInDungeon(Bukkit.getPlayerExact("W5Gus").getUniqueId()));
        // The board names players from their saved profile rows.
        List<String> top = run("W5Gus", "rpg save", "wait 10", "W5Gus: /rpg dungeon top crypt easy", "wait 10");
        assertTrue(has(top, "#1 W5Gus"), top.toString());
        // A second entry right after the clear is refused by the cooldown.
        assertTrue(has(run("W5Gus", "W5Gus: /rpg dungeon enter crypt easy", "wait 5"), "You can enter Sunken Crypt again in"));
    }

    @Test
    void partyLosesItsLastLifeAndIsSentBack() {
        arrive("W5Hip");
        arrive("W5Ivo");
        run("W5Hip", "W5Hip: /rpg party create", "W5Hip: /rpg party invite W5Ivo", "W5Ivo: /rpg party accept");
        assertTrue(has(run("W5Ivo", "W5Hip: /rpg dungeon enter crypt normal", "wait 5"), "You entered Sunken Crypt (Normal)"));
        DungeonInstance instance = runOf("W5Hip");
        assertEquals(2, instance.partySize());
        // Normal gives three lives, so the first death leaves two, the second leaves one, and the
        // third ends the run for both members.
        assertTrue(has(run("W5Hip", "kill W5Hip"), "Lives left: 2"));
        run("W5Hip", "kill W5Ivo");
        assertEquals(1, instance.livesRemaining());
        // The third death is checked through W5Ivo's messages, with a two-tick wait for the run to
        // close.
        List<String> seen = run("W5Ivo", "kill W5Hip", "wait 2");
        assertTrue(has(seen, "Your party ran out of lives in Sunken Crypt."));
        assertFalse(dungeons().isInDungeon(Bukkit.getPlayerExact("W5Ivo").getUniqueId()));
        assertFalse(instance.isLive());
    }

    @Test
    void runFailsWhenItsTimeLimitRunsOut() throws Exception {
        arrive("W5Jan");
        YamlConfiguration yaml = new YamlConfiguration();
        // A single arena and a single wave stage, with a one-second countdown and a one-second
        // limit, loaded without touching the plugin's files, so the limit expires well within the
        // 90-tick wait.
        yaml.loadFromString("""
                countdown-seconds: 1
                time-limit-seconds: 1
                arenas: {a1: {world: world, origin: "5000, 100, 5000"}}
                stages: {hall: {type: wave, offset: "0, 1, 0", mobs: ["ZOMBIE:1"]}}
                """);
        DungeonDefinition trial = new DungeonDefinitionLoader(Logger.getLogger("test")).load("w5_trial", yaml);
        Player jan = Bukkit.getPlayerExact("W5Jan");
        // jan is the whole party; an empty Optional would mean start refused the run.
        Optional<DungeonInstance> started = onMain(() -> dungeons().start(trial, DungeonDifficulty.NORMAL, List.of(jan)));
        assertTrue(started.isPresent());
        List<String> seen = run("W5Jan", "wait 90");
        assertTrue(has(seen, "Time ran out in"));
        assertFalse(dungeons().isInDungeon(jan.getUniqueId()));
        // Every tracked mob must be removed or invalid once time runs out.
        assertTrue(started.get().trackedMobs().stream().map(Bukkit::getEntity).allMatch(e -> e == null || !e.isValid()));
    }

    @Test
    void queueStartsARunOnceFilledAndUnqueueRefusesWhenNotQueued() {
        arrive("W5Kit");
                // The unknown difficulty leaves W5Kit out of any queue, which the unqueue that
                // follows confirms.
                assertTrue(has(run("W5Kit", "W5Kit: /rpg dungeon queue crypt hardest"), "Unknown difficulty hardest"));
        assertTrue(has(run("W5Kit", "W5Kit: /rpg dungeon unqueue"), "You are not in a dungeon queue."));
        // Queueing alone fills the single slot and starts the run within the five-tick wait.
        List<String> seen = run("W5Kit", "W5Kit: /rpg dungeon queue crypt easy", "wait 5");
        assertTrue(has(seen, "Queued for Sunken Crypt (Easy): 1/1 players."));
        assertTrue(has(seen, "You entered Sunken Crypt (Easy)"));
        assertTrue(has(run("W5Kit", "W5Kit: /rpg dungeon info"), "Lives: 3 | Party: 1"));
        assertTrue(has(run("W5Kit", "W5Kit: /rpg dungeon leave"), "You left Sunken Crypt."));
        assertFalse(dungeons().isInDungeon(Bukkit.getPlayerExact("W5Kit").getUniqueId()));
    }

    @Test
    void aSecondJoinWhileTheCooldownLookupRunsIsRefused() throws Exception {
        arrive("W5Oda");
        Player oda = Bukkit.getPlayerExact("W5Oda");
        DungeonQueueService queue = service(DungeonQueueService.class);
        DungeonDefinition crypt = dungeons().byId("crypt").orElseThrow();
        // Both joins run in one tick, before either cooldown lookup is back.
        onMain(() -> queue.join(oda, crypt, DungeonDifficulty.EASY) && queue.join(oda, crypt, DungeonDifficulty.NORMAL));
        // Polls one tick at a time, for at most 100 ticks, until the refusal message arrives.
        for (int tick = 0; tick < 100 && !has(server.received("W5Oda"), "You are already in a dungeon"); tick++) server.run("wait 1");
        // Exactly one Queued line shows that the second join did not also queue.
        assertEquals(1, server.received("W5Oda").stream().filter(l -> l.contains("Queued for Sunken Crypt")).count());
        // Runs both leave and unqueue, so whichever state the first join reached is undone.
        run("W5Oda", "W5Oda: /rpg dungeon leave", "W5Oda: /rpg dungeon unqueue");
    }

    @Test
    void listBoardsAndAdminClose() {
        arrive("W5Lou");
        arrive("W5Max");
        run("W5Lou", "op W5Lou");
        assertTrue(has(run("W5Lou", "W5Lou: /rpg dungeon list"), "spider_nest Spider Nest level 10, 2 stages"));
        assertTrue(has(run("W5Lou", "W5Lou: /rpg dungeon top crypt nightmare", "wait 10"), "No clears of Sunken Crypt (Nightmare) yet."));
        assertTrue(has(run("W5Lou", "W5Lou: /rpg dungeon top nowhere"), "There is no such dungeon."));
        // Shift-right-clicking slot 11 opens the board for Spider Nest at Normal, which has no
        // entries yet.
        run("W5Lou", "W5Lou: /rpg dungeon", "click W5Lou 11 shift_right", "wait 10");
        List<String> board = run("CONSOLE", "view W5Lou");
        assertTrue(has(board, "Spider Nest · Normal"));
        assertTrue(has(board, "Entries: 0"));
        run("W5Lou", "close W5Lou");

        run("W5Max", "W5Max: /rpg dungeon enter crypt", "wait 5");
        // W5Max is not opped and is refused; the same command from the opped W5Lou then closes
        // W5Max's run.
        assertTrue(has(run("W5Max", "W5Max: /rpg dungeon close"), "You do not have permission"));
        assertTrue(has(run("W5Max", "W5Lou: /rpg dungeon close"), "closed by an administrator"));
        assertFalse(dungeons().isInDungeon(Bukkit.getPlayerExact("W5Max").getUniqueId()));
    }

    @Test
    void difficultiesParseAndTiersOverrideTheBaseRules() {
        assertEquals(Optional.of(DungeonDifficulty.HARD), DungeonDifficulty.byId("HARD"));
        assertEquals(Optional.empty(), DungeonDifficulty.byId("hardest"));
        assertEquals(Optional.empty(), DungeonDifficulty.byId(null));
        assertTrue(DungeonDifficulty.EASY.healthMultiplier() < DungeonDifficulty.NORMAL.healthMultiplier());
        assertTrue(DungeonDifficulty.NIGHTMARE.rewardMultiplier() > DungeonDifficulty.HARD.rewardMultiplier());
        DungeonDefinition crypt = dungeons().byId("crypt").orElseThrow();
        // crypt's Hard tier overrides the base rules with level 10, two lives and a time limit of
        // 720, against three lives at Normal.
        assertEquals(10, crypt.requiredLevelFor(DungeonDifficulty.HARD));
        assertEquals(2, crypt.livesFor(DungeonDifficulty.HARD));
        assertEquals(720, crypt.timeLimitFor(DungeonDifficulty.HARD));
        assertEquals(3, crypt.livesFor(DungeonDifficulty.NORMAL));
        assertFalse(crypt.supports(DungeonDifficulty.NIGHTMARE));
        arrive("W5Ned");
        // W5Ned has only just joined, so the level 10 requirement refuses entry at Hard.
        assertTrue(has(run("W5Ned", "W5Ned: /rpg dungeon enter crypt hard", "wait 5"), "Every member must be level 10"));
        assertTrue(has(run("W5Ned", "W5Ned: /rpg dungeon enter crypt nightmare"), "cannot be run at this difficulty"));
    }
}
