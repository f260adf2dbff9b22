/*
 * Checks that hits go through the damage engine. It covers a melee hit with a TextDisplay
 * indicator showing the damage, armour and magic resistance against a zombie's blow, iron greaves
 * that reduce that blow, an indicator that still shows with zero spread in damage.yml, and an
 * arrow that carries the shooter's attack damage. Most checks read the victim's health from the
 * attack reply through health.
 */
package com.garvevel.combat.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

class DamageEngineTest extends PluginTest {

    /**
     * Captures the digits and dots after ": " up to "/"; a reply containing ": 14.5/20" gives
     * 14.5.
     */
    private static final Pattern HEALTH = Pattern.compile(": ([0-9.]+)/");

    @Test
    void meleeHitsBothWaysGoThroughTheEngine() {
        join("W3Melee");
        run("W3Melee", "tp W3Melee 3000.5 64 3000.5");
        // The regex drops everything but the digits after '#'; a reply "Spawned #12 zombie" gives
        // "12".
        String id = run("CONSOLE", "spawn zombie 3000.5 64 3001.5").get(0).replaceAll("\\D*#(\\d+).*", "$1");

        double zombie = health(run("CONSOLE", "attack W3Melee " + id));
        Location at = new Location(Bukkit.getWorld("world"), 3000.5, 64, 3001.5);
        boolean shown = false;
        // An indicator matches if it is a TextDisplay near the zombie whose name, with any "!"
        // removed, parses to the damage dealt. For example, a zombie left at 14 gives 20 minus 14,
        // so 6.
        for (Entity entity : at.getWorld().getNearbyEntities(at, 2, 3, 2)) {
            // The && means getName is parsed only for TextDisplay entities, and |= keeps shown
            // true once any of them matches.
            shown |= entity instanceof TextDisplay && Math.abs(Double.parseDouble(entity.getName().replace("!", "")) - (20D - zombie)) < 0.01D;
        }
        assertTrue(zombie < 20D && shown, "indicator of the hit, zombie at " + zombie);

        // 100 armour halves the zombie's blow under the default mitigation formula; magic
        // resistance leaves the physical blow alone.
        StatContainer stats = service(ProfileService.class).find(Bukkit.getPlayerExact("W3Melee")).orElseThrow().stats();
        stats.add(StatModifier.add(Stat.ARMOR, ModifierSource.BUFF, 100D, "test"));
        stats.add(StatModifier.add(Stat.MAGIC_RESISTANCE, ModifierSource.BUFF, 0.5D, "test"));
        double player = health(run("CONSOLE", "attack " + id + " W3Melee"));
        // The player is expected at 19 of 20, so the halved blow costs 1.
        assertEquals(20D - 1D, player, 0.01D);

        // The bundled iron greaves carry armour: the same blow hurts a player wearing them less.
        join("W3Bare");
        join("W3Iron");
        // Both players stand one block from the zombie on opposite sides; W3Iron is given the
        // greaves and wears them from slot 0 before the wait.
        run("CONSOLE", "tp W3Bare 3000.5 64 3002.5", "tp W3Iron 3000.5 64 3000.5", "close W3Iron",
                "rpg item give W3Iron iron_greaves", "wear W3Iron 0", "wait 3");
        // Higher health left after the same blow means W3Iron took less damage than W3Bare.
        assertTrue(health(run("CONSOLE", "attack " + id + " W3Iron")) > health(run("CONSOLE", "attack " + id + " W3Bare")));
    }

    /** A spread of 0 in damage.yml places each indicator right above the victim. */
    @Test
    void indicatorsWithoutSpreadStillShow() throws IOException {
        Path damage = plugin.getDataFolder().toPath().resolve("damage.yml");
        String original = Files.readString(damage);
        try {
            // Only the exact text "  spread: 0.5" with its two-space indent is replaced; if the
            // file lacks it, the file is written back unchanged.
            Files.writeString(damage, original.replace("  spread: 0.5", "  spread: 0"));
            run("CONSOLE", "rpg reload");
            join("W3Still");
            run("W3Still", "tp W3Still 3200.5 64 3200.5");
            String id = run("CONSOLE", "spawn zombie 3200.5 64 3201.5").get(0).replaceAll("\\D*#(\\d+).*", "$1");
            run("CONSOLE", "attack W3Still " + id);
            Location at = new Location(Bukkit.getWorld("world"), 3200.5, 64, 3201.5);
            // A horizontal box of 0.01 counts only entities straight above the zombie's position.
            assertTrue(at.getWorld().getNearbyEntities(at, 0.01, 3, 0.01).stream().anyMatch(TextDisplay.class::isInstance));
        } finally {
            // The original text and a reload are restored even if the test fails, so later tests
            // see the normal spread.
            Files.writeString(damage, original);
            run("CONSOLE", "rpg reload");
        }
    }

    /** Job 17: the arrow's shooter is the attacker, so a player's arrow deals the player's attack damage. */
    @Test
    void aPlayersArrowHitsWithThePlayersStats() {
        join("W3Archer");
        run("W3Archer", "tp W3Archer 3100.5 64 3100.5");
        String id = run("CONSOLE", "spawn zombie 3100.5 64 3106.5").get(0).replaceAll("\\D*#(\\d+).*", "$1");
        StatContainer stats = service(ProfileService.class).find(Bukkit.getPlayerExact("W3Archer")).orElseThrow().stats();
        // A crit chance lowered by 1 removes crits, so the arrow deals plain attack damage.
        stats.add(StatModifier.add(Stat.CRITICAL_CHANCE, ModifierSource.BUFF, -1D, "test"));
        List<String> seen = run("CONSOLE", "shoot W3Archer " + id, "wait 5", "entities");
        // The expected health is written as a double, so an attack damage of 5 gives "#id ZOMBIE
        // 'Zombie' 15.0/".
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("#" + id + " ZOMBIE 'Zombie' " + (20D - stats.get(Stat.ATTACK_DAMAGE)) + "/")), seen::toString);
    }

    /**
     * Joins the lines and returns the first health match; the test fails if no line holds one.
     */
    private static double health(List<String> lines) {
        Matcher matcher = HEALTH.matcher(String.join("\n", lines));
        assertTrue(matcher.find(), lines::toString);
        return Double.parseDouble(matcher.group(1));
    }
}
