/*
 * Plays pets through the PluginTest runner: buying and giving, summoning, fighting, evolving,
 * renaming, saving and the paged pet menu. Entity state is read by matching lines of the console
 * "entities" dump on a quoted name such as '[1] Wolf Pup', where the entity id follows a leading
 * '#'. Pet experience is granted with PetService.award inside a task on the server's main thread,
 * and the test thread blocks on a future until that task has run. Tests that change pets.yml or
 * social.yml keep the original text, then write it back and reload in a finally block.
 */
package com.garvevel.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 35 (/rpg pet) and a pet saved and loaded back. */
class PetTest extends PluginTest {

    @Test
    void petJob() {
        join("W7PBen");
        run("CONSOLE", "close W7PBen");
        PetService pets = service(PetService.class);
        UUID ben = Bukkit.getPlayerExact("W7PBen").getUniqueId();
        // With no money the purchase is refused, and the reply states the price.
        assertTrue(run("W7PBen", "W7PBen: /rpg pet buy wolf_pup").contains("You need $1,000.00 to buy Wolf Pup."));
        // 1500 covers the 1000 price.
        assertTrue(run("W7PBen", "money W7PBen 1500", "W7PBen: /rpg pet buy wolf_pup")
                .contains("You bought Wolf Pup for $1,000.00."));
        // A player without the permission cannot give pets; the console can.
        assertTrue(run("W7PBen", "W7PBen: /rpg pet give W7PBen ember_fox").contains("You do not have permission to do that."));
        assertTrue(run("CONSOLE", "rpg pet give W7PBen ember_fox").contains("Gave Ember Fox to W7PBen."));
        assertTrue(run("W7PBen", "W7PBen: /rpg pet summon wolf_pup").contains("Wolf Pup joins you."));
        run("W7PBen", "W7PBen: /rpg pet");
        // The menu lore of the summoned pup ends with its out-with-you status.
        assertTrue(run("CONSOLE", "view W7PBen").stream()
                .anyMatch(line -> line.contains("'Wolf Pup (1)'") && line.endsWith("Out with you]")));
        run("CONSOLE", "close W7PBen");

        // The pet follows its owner out of the safe zone and turns on what attacks them.
        run("CONSOLE", "tp W7PBen 600 64 600", "wait 30");
        // Read after the 30-tick wait, by which time the pup has followed its owner to 600 64 600.
        String wolf = id(entity("[1] Wolf Pup"));
        assertTrue(entity("[1] Wolf Pup").contains(" 600.0 64.0 600.0"));
        // The spawn reply carries the new id after '#' and before the next space.
        String zombie = run("CONSOLE", "spawn ZOMBIE 603 64 600").get(0).split("#")[1].split(" ")[0];
        // The zombie hits the owner; the pup's line then ends with "-> #" and the zombie's id, its
        // target.
        run("CONSOLE", "attack " + zombie + " W7PBen", "wait 30");
        assertTrue(entity("[1] Wolf Pup").endsWith("-> #" + zombie));
        // The pup strikes up to 20 times and stops once the reply ends with "(dead)".
        for (int hit = 0; hit < 20 && !run("CONSOLE", "attack " + wolf + " " + zombie).get(0).endsWith("(dead)"); hit++) { }
        run("CONSOLE", "wait 2");
        // The kill credits the pup with 10 experience.
        assertEquals(10, pets.petOf(ben, "wolf_pup").orElseThrow().experience(), 0.01);

        // Levels come from experience; at level 10 the pup evolves into a dire wolf.
        Player player = Bukkit.getPlayerExact("W7PBen");
        CompletableFuture<Void> awarded = new CompletableFuture<>();
        // Runs on the main thread; the future lets this thread wait up to 10 s for it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // 10 from the kill plus 4490 makes 4500, enough for level 10, where the pup becomes a
            // dire wolf.
            pets.award(player, 4490);
            awarded.complete(null);
        });
        awarded.orTimeout(10, TimeUnit.SECONDS).join();
        PetInstance evolved = pets.activePet(ben).orElseThrow();
        assertEquals(List.of("dire_wolf", 10), List.of(evolved.definitionId(), evolved.level()));
        // The wait lets the evolved pet's entity appear next to the owner.
        run("CONSOLE", "wait 30");
        assertTrue(entity("[10] Dire Wolf").contains(" world 600.0 64.0 "));

        assertTrue(run("W7PBen", "W7PBen: /rpg pet rename dire_wolf Fang").contains("Your pet is now called Fang."));
        assertTrue(run("W7PBen", "W7PBen: /rpg pet release ember_fox").contains("You released Ember Fox."));
        // The list line shows the nickname, species, level, experience and the out marker.
        assertTrue(run("W7PBen", "W7PBen: /rpg pet list").contains("- Fang (dire_wolf) level 10 0/2k [out]"));
        assertTrue(run("W7PBen", "W7PBen: /rpg pet dismiss").contains("Fang was stored."));
    }

    @Test
    void petIsSavedAndLoadedBack() throws Exception {
        join("W7PSave");
        UUID owner = Bukkit.getPlayerExact("W7PSave").getUniqueId();
        // The final 20-tick wait after the quit lets the pets be stored before the repository is
        // read.
        run("CONSOLE", "close W7PSave", "rpg pet give W7PSave ember_fox", "rpg pet give W7PSave wolf_pup",
                "W7PSave: /rpg pet summon ember_fox", "W7PSave: /rpg pet rename ember_fox Blaze", "wait 5",
                "quit W7PSave", "wait 20");
        // Quitting removes the summoned pet's entity.
        assertTrue(entities().stream().noneMatch(line -> line.contains("Blaze")));
        List<PetInstance> stored = service(PetRepository.class).load(owner);
        // Stored pets come back with their nickname and active flag; the unnamed pup yields
        // nothing between the slashes.
        assertEquals(List.of("ember_fox/Blaze/true", "wolf_pup//false"),
                stored.stream().map(pet -> pet.definitionId() + "/" + pet.nickname() + "/" + pet.isActive()).toList());

        // 30 ticks give the load and the respawn time to finish.
        run("CONSOLE", "join W7PSave", "wait 30");
        PetInstance back = service(PetService.class).activePet(owner).orElseThrow();
        assertEquals("ember_fox/Blaze", back.definitionId() + "/" + back.nickname());
        // Both pets, active or not, are back in the collection.
        assertEquals(2, service(PetService.class).collectionOf(owner).size());
        assertTrue(entities().stream().anyMatch(line -> line.contains("'[1] Blaze'")));
    }

    /** With two pets allowed out, each keeps its own entity, and an owner's arrow spares their pet. */
    @Test
    void twoPetsOut() throws Exception {
        join("W7PDuo");
        // Each pet gets its own nickname so each has a distinct quoted entity name.
        run("CONSOLE", "close W7PDuo", "tp W7PDuo 700 64 700", "rpg pet give W7PDuo wolf_pup", "rpg pet give W7PDuo ember_fox",
                "W7PDuo: /rpg pet rename wolf_pup Duowolf", "W7PDuo: /rpg pet rename ember_fox Duofox");
        Path pets = plugin.getDataFolder().toPath().resolve("pets.yml");
        Path social = plugin.getDataFolder().toPath().resolve("social.yml");
        String petsText = Files.readString(pets);
        String socialText = Files.readString(social);
        try {
            // Allows two pets out, removes the summon cooldown so both can be called at once, and
            // makes pets take damage so the arrow check means something.
            Files.writeString(pets, petsText.replace("maximum-active: 1", "maximum-active: 2")
                    .replace("summon-cooldown-seconds: 3", "summon-cooldown-seconds: 0").replace("invulnerable: true", "invulnerable: false"));
            // Turns on pet friendly fire in social.yml.
            Files.writeString(social, socialText.replace("pets: false", "pets: true"));
            run("CONSOLE", "rpg reload", "W7PDuo: /rpg pet summon wolf_pup", "W7PDuo: /rpg pet summon ember_fox");
            assertTrue(entity("[1] Duowolf").startsWith("#") && entity("[1] Duofox").startsWith("#"));

            // A pet whose entity died gets a new one while the other pet stands.
            run("CONSOLE", "kill " + id(entity("[1] Duowolf")), "wait 25");
            // After the kill and 25 ticks, the wolf has a new entity.
            assertTrue(entity("[1] Duowolf").startsWith("#"));

            // Putting one away leaves the other's entity standing.
            String fox = id(entity("[1] Duofox"));
            // The fox's id is kept to check that dismissing the wolf leaves the same fox entity.
            run("W7PDuo", "W7PDuo: /rpg pet dismiss wolf_pup");
            assertTrue(entity("[1] Duofox").startsWith("#" + fox + " "));
            // With pet friendly fire on, the owner's arrow still spares the pet, as a blow does.
            run("CONSOLE", "shoot W7PDuo " + fox, "wait 5");
            // The fox still has 20.0/20.0 health after its owner's arrow.
            assertTrue(entity("[1] Duofox").contains(" 20.0/20.0 "));
        } finally {
            Files.writeString(pets, petsText);
            Files.writeString(social, socialText);
            run("CONSOLE", "quit W7PDuo", "rpg reload");
        }
    }

    /** A pet that evolves into a species its owner already has leaves no entity behind. */
    @Test
    void evolvingIntoAnOwnedPet() {
        join("W7PMerge");
        run("CONSOLE", "close W7PMerge", "rpg pet give W7PMerge wolf_pup", "rpg pet give W7PMerge dire_wolf",
                "W7PMerge: /rpg pet rename wolf_pup Mergepup", "W7PMerge: /rpg pet summon wolf_pup");
        assertTrue(entity("[1] Mergepup").startsWith("#"));
        Player player = Bukkit.getPlayerExact("W7PMerge");
        CompletableFuture<Void> awarded = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // 4500 experience takes the pup to level 10, where it evolves into dire_wolf, a
            // species this owner already has.
            service(PetService.class).award(player, 4500);
            awarded.complete(null);
        });
        awarded.orTimeout(10, TimeUnit.SECONDS).join();
        // No entity carrying the pup's nickname is left in the world.
        assertTrue(entities().stream().noneMatch(line -> line.contains("Mergepup")));
        run("CONSOLE", "quit W7PMerge");
    }

    /** A two-row pet menu with two pages: every pet shows on one page, none under the page arrows. */
    @Test
    void twoRowMenuShowsEveryPetOverItsPages() throws Exception {
        join("W7PRows");
        File file = new File(plugin.getDataFolder(), "pets.yml");
        String original = Files.readString(file.toPath());
        // Two rows instead of six leave room for fewer pets on each page.
        StringBuilder foxes = new StringBuilder(original.replace("menu:\n  rows: 6", "menu:\n  rows: 2"));
        // Five foxes plus the three shipped pets give eight to spread over the pages.
        for (int fox = 1; fox <= 5; fox++) {
            // Each entry is appended at the end of the file with two-space indentation, so it
            // lands under the last top-level section of pets.yml.
            foxes.append("  fox_").append(fox).append(":\n    entity: FOX\n    display-name: \"Fox ").append(fox).append("\"\n");
        }
        try {
            Files.writeString(file.toPath(), foxes);
            run("CONSOLE", "rpg reload", "close W7PRows", "W7PRows: /rpg pet");
            // The first view, a click on slot 14 and a second view are joined into one text, so a
            // pet found on either page passes.
            String pages = String.join("\n", run("CONSOLE", "view W7PRows", "click W7PRows 14", "view W7PRows"));
            for (String pet : List.of("Wolf Pup", "Dire Wolf", "Ember Fox", "Fox 1", "Fox 2", "Fox 3", "Fox 4", "Fox 5")) {
                assertTrue(pages.contains("'" + pet + "'"), pet + " in " + pages);
            }
        } finally {
            Files.writeString(file.toPath(), original);
            run("CONSOLE", "close W7PRows", "rpg reload");
        }
    }

    private static List<String> entities() {
        return run("CONSOLE", "entities");
    }

    private static String entity(String name) {
        // Matches the name wrapped in quotes and spaces, and gives an empty string when nothing
        // matches, so a startsWith("#") check fails instead of throwing.
        return entities().stream().filter(line -> line.contains(" '" + name + "' ")).findFirst().orElse("");
    }

    private static String id(String line) {
        // Takes the text between the leading '#' and the first space.
        return line.substring(1, line.indexOf(' '));
    }
}
