/*
 * Tests /rpg summon and the SummonManager and MobService rules behind it. It covers command output
 * and permissions, targeting rules, recall and clear, summon expiry, each limit policy, and the
 * despawn policies on quit and death. Tests that change social.yml or mobs.yml write the file,
 * reload it together with the owning service inside a scheduler task, and restore the original
 * text in a finally block. Spawning and summoning go through onMain, which rethrows the task's
 * exception and gives up after ten seconds, while ids finds entities by name in the console's
 * entities listing.
 */
package com.garvevel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.core.config.ConfigService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 36 (/rpg summon) and the rules it rests on: limit policies and the owner's despawn policies. */
class SummonTest extends PluginTest {

    @Test
    void summonJob() {
        join("W7SOp");
        join("W7SMate");
        run("CONSOLE", "op W7SOp", "tp W7SOp 71000 64 71000", "tp W7SMate 71004 64 71000");
        // The first output line of spawn holds the new entity's console id after the #, up to the
        // next space.
        String hostile = run("CONSOLE", "spawn ZOMBIE 71002 64 71003").get(0).split("#")[1].split(" ")[0];
        assertTrue(said("W7SMate", "W7SMate: /rpg summon zombie_brute").get(0).contains("permission"));
        assertTrue(run("W7SOp", "W7SOp: /rpg summon zombie_brute 2").contains("Summoned 2/2 Zombie Brute for W7SOp."));
        run("W7SOp", "W7SOp: /rpg summon W7SMate skeleton_guard");
        assertTrue(run("W7SOp", "W7SOp: /rpg summon list").stream().anyMatch(line -> line.startsWith("- zombie_brute x2")));

        // Summons may pick enemies only: not their owner, not a fellow summon, but the zombie.
        List<String> ids = ids("Zombie Brute");
        // The first brute is told to target its owner, then the second brute, then the plain
        // zombie.
        List<String> targeting = run("CONSOLE", "target " + ids.get(0) + " W7SOp",
                "target " + ids.get(0) + " " + ids.get(1), "target " + ids.get(0) + " " + hostile);
        assertEquals(List.of("Zombie Brute may not target W7SOp", "Zombie Brute may not target Zombie Brute",
                "Zombie Brute targets Zombie"), targeting);

        run("W7SOp", "W7SOp: /rpg summon menu");
        assertTrue(run("CONSOLE", "view W7SOp").stream().anyMatch(line -> line.contains("'Zombie Brute x2'")));
        assertTrue(run("W7SOp", "close W7SOp", "W7SOp: /rpg summon recall").contains("Recalled 2 summon(s)."));
        assertTrue(run("W7SOp", "W7SOp: /rpg summon clear W7SMate").contains("Cleared 1 summon(s) of W7SMate."));
        assertTrue(ids("Zombie Brute").isEmpty() && ids("Skeleton Guard").isEmpty());

        // A summon outlives its duration by nothing.
        MobService mobs = service(MobService.class);
        Player owner = Bukkit.getPlayerExact("W7SOp");
        // Summons one skeleton guard directly through MobService, without the command.
        onMain(() -> mobs.summon(owner, mobs.byId("skeleton_guard").orElseThrow(), owner.getLocation(),
                1, 1.0, 2.0, "test", 1));
        assertEquals(1, ids("Skeleton Guard").size());
        // After the 50-tick wait, both the entity and the owner's session must be gone.
        run("CONSOLE", "wait 50");
        assertTrue(ids("Skeleton Guard").isEmpty());
        assertTrue(mobs.sessionsOf(owner.getUniqueId()).isEmpty());
    }

    /**
     * Four combat summons at the cap of four and one utility summon: the oldest, the nearest, the
     * furthest and the weakest are each a different one.
     */
    @Test
    void eachLimitPolicyEvictsItsOwnChoice() throws IOException {
        join("W7SLimit");
        run("CONSOLE", "tp W7SLimit 72000 64 72000");
        Player owner = Bukkit.getPlayerExact("W7SLimit");
        String original = read("social.yml");
        try {
            // extend-duration is expected to evict the same summon as replace-oldest.
            for (String oldest : List.of("replace-oldest", "extend-duration")) {
                assertEquals(Set.of("oldest"), evictedUnder(owner, original, oldest));
            }
            assertEquals(Set.of("nearest"), evictedUnder(owner, original, "replace-nearest"));
            assertEquals(Set.of("furthest"), evictedUnder(owner, original, "remove-furthest"));
            assertEquals(Set.of("weakest"), evictedUnder(owner, original, "replace-weakest"));
            // replace-same-type evicts all four combat summons and keeps the utility one, while
            // replace-all also removes the utility summon.
            assertEquals(Set.of("furthest", "nearest", "oldest", "weakest"),
                    evictedUnder(owner, original, "replace-same-type"));
            assertEquals(Set.of("furthest", "nearest", "oldest", "utility", "weakest"),
                    evictedUnder(owner, original, "replace-all"));
            // Snapshot of the messages so far, so only lines sent during the reject attempt are
            // searched.
            List<String> seen = server.received("W7SLimit");
            assertEquals(Set.of(), evictedUnder(owner, original, "reject"));
            assertTrue(server.received("W7SLimit").subList(seen.size(), server.received("W7SLimit").size())
                    .contains("You may have at most 4 total summons."));
        } finally {
            write("social.yml", original);
            onMain(() -> reload("social.yml", service(SummonManager.class)));
        }
    }

    private Set<String> evictedUnder(Player owner, String original, String policy) throws IOException {
        // Lowers the total cap from 5 to 4 and swaps in the policy; both search strings must match
        // social.yml exactly, or the file keeps its old values.
        write("social.yml", original.replace("max-total: 5", "max-total: 4")
                .replace("limit-policy: replace-oldest", "limit-policy: " + policy));
        SummonManager summons = service(SummonManager.class);
        Map<UUID, String> labels = new HashMap<>();
        Boolean added = onMain(() -> {
            reload("social.yml", summons);
            Location at = owner.getLocation();
            // Combat summons stand 5, 2, 10 and 6 blocks along x and the utility one stands at 3,
            // so nearest and furthest are 2 and 10; the new summon comes at 4 blocks along z.
            labels.put(spawn(summons, owner, at, 5, SummonType.COMBAT), "oldest");
            labels.put(spawn(summons, owner, at, 2, SummonType.COMBAT), "nearest");
            labels.put(spawn(summons, owner, at, 10, SummonType.COMBAT), "furthest");
            UUID weakest = spawn(summons, owner, at, 6, SummonType.COMBAT);
            ((LivingEntity) Bukkit.getEntity(weakest)).setHealth(1);
            labels.put(weakest, "weakest");
            labels.put(spawn(summons, owner, at, 3, SummonType.UTILITY), "utility");
            return summons.summon(owner, EntityType.ZOMBIE, at.clone().add(0, 0, 4), SummonType.COMBAT,
                    "test", "test", 60, BehaviorMode.DEFENSIVE).isPresent();
        });
        // Every policy except reject must let the new summon in.
        assertEquals(!policy.equals("reject"), added, policy);
        Set<String> evicted = new HashSet<>(labels.values());
        // Starts from all the labels and removes each one still active, which leaves the evicted
        // ones; the new summon has no label, so its remove(null) changes nothing.
        summons.activeFor(owner.getUniqueId()).forEach(record -> evicted.remove(labels.get(record.entityId())));
        // Cross-checks the manager against the world: a label counts as evicted exactly when its
        // entity no longer exists.
        labels.keySet().forEach(id -> assertEquals(evicted.contains(labels.get(id)), Bukkit.getEntity(id) == null, policy));
        // Removes all of the owner's summons so the next policy starts from none.
        onMain(() -> summons.despawnAll(owner.getUniqueId()));
        return evicted;
    }

    private static UUID spawn(SummonManager summons, Player owner, Location at, double distance, SummonType type) {
        UUID id = summons.summon(owner, EntityType.ZOMBIE, at.clone().add(distance, 0, 0), type, "test", "test", 60,
                BehaviorMode.DEFENSIVE).orElseThrow().getUniqueId();
        // The 3 ms pause keeps the creation times of successive summons apart, so the oldest one
        // is distinct.
        sleep();
        return id;
    }

    /** Quit and death run the despawn policies of mobs.yml over the owner's summons. */
    @Test
    void despawnPoliciesOnQuitAndDeath() throws IOException {
        join("W7SPolicy");
        MobService mobs = service(MobService.class);
        String original = read("mobs.yml");
        try {
            // despawn on quit
            UUID owner = Bukkit.getPlayerExact("W7SPolicy").getUniqueId();
            summonGuards("W7SPolicy");
            run("CONSOLE", "quit W7SPolicy");
            assertTrue(ids("Skeleton Guard").isEmpty());
            assertTrue(mobs.sessionsOf(owner).isEmpty());

            // pause on quit, back on join
            write("mobs.yml", original.replace("owner-disconnect: despawn", "owner-disconnect: pause")
                    .replace("owner-death: despawn", "owner-death: return_to_owner"));
            onMain(() -> reload("mobs.yml", mobs));
            join("W7SPolicy");
            summonGuards("W7SPolicy");
            run("CONSOLE", "quit W7SPolicy", "wait 40");
            assertTrue(ids("Skeleton Guard").isEmpty());
            // paused, the guards keep the time they had left
            assertTrue(mobs.sessionsOf(owner).stream().anyMatch(session -> session.remainingSeconds(System.currentTimeMillis()) > 20));
            // Rejoining brings both paused guards back within 40 ticks.
            run("CONSOLE", "join W7SPolicy", "wait 40");
            assertEquals(2, ids("Skeleton Guard").size());

            // return to owner on death: the guards stay with the owner
            run("CONSOLE", "tp W7SPolicy 73030 64 73000");
            // The owner dies 30 blocks from where the guards were summoned, and both guards must
            // still exist afterwards.
            run("CONSOLE", "kill W7SPolicy");
            List<Entity> guards = guards();
            assertEquals(2, guards.size());
        } finally {
            write("mobs.yml", original);
            onMain(() -> reload("mobs.yml", mobs));
            // Removes the guards still kept for W7SPolicy after the death test.
            onMain(() -> mobs.recallAll(Bukkit.getPlayerExact("W7SPolicy")));
        }
    }

    private static void summonGuards(String name) {
        run("CONSOLE", "op " + name, "tp " + name + " 73000 64 73000", name + ": /rpg summon skeleton_guard 2");
        assertEquals(2, ids("Skeleton Guard").size());
    }

    private static List<Entity> guards() {
        // The world's entity list is read inside a scheduler task through onMain.
        return onMain(() -> Bukkit.getWorlds().get(0).getEntities().stream()
                .filter(entity -> entity.getName().equals("Skeleton Guard")).toList());
    }

    /** Console ids of the living entities with that name. */
    private static List<String> ids(String name) {
        // Each matching line has the id from its second character up to its first space, and the
        // name quoted between spaces.
        return run("CONSOLE", "entities").stream().filter(line -> line.contains(" '" + name + "' "))
                .map(line -> line.substring(1, line.indexOf(' '))).toList();
    }

    private static Void reload(String file, com.garvevel.core.service.Reloadable service) {
        // Reloads the file before the service, so the service reads the new contents; the method
        // returns null to fit onMain's Supplier.
        service(ConfigService.class).get(file).reload();
        service.reload();
        return null;
    }

    private static String read(String file) throws IOException {
        return Files.readString(new File(plugin.getDataFolder(), file).toPath());
    }

    private static void write(String file, String text) throws IOException {
        Files.writeString(new File(plugin.getDataFolder(), file).toPath(), text);
    }

    private static void sleep() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static <T> T onMain(Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // An exception in work completes the future exceptionally, so join rethrows it wrapped in
        // a CompletionException; orTimeout makes a task that never runs fail after ten seconds.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                result.complete(work.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.orTimeout(10, TimeUnit.SECONDS).join();
    }
}
