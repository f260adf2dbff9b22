/*
 * Checks the item rules beneath the player commands: generator rolls over fixed seeds,
 * class-restricted gear, forge refusals when money is short, and socket refusals. Rolls go
 * straight through ItemService's generator with seeded Random instances, so every run sees the
 * same 300 outcomes. The player tests instead go through commands and clicks, then read the held
 * item.
 */
package com.garvevel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the item jobs rest on: rolls, use restrictions, paid upgrades and socket refusals. */
class ItemRulesTest extends PluginTest {

    @Test
    void rolledRaritiesStatsAndLevelsStayInTheirRanges() {
        ItemService items = service(ItemService.class);
        ItemDefinition blade = items.byId("iron_blade").orElseThrow();
        ItemDefinition staff = items.byId("apprentice_staff").orElseThrow();
        // Seeds 0 to 299 make each rarity roll and each created blade repeatable.
        for (long seed = 0; seed < 300; seed++) {
            // The staff's floor is uncommon, and unique has no weight, so neither is ever rolled.
            RarityTier rarity = items.generator().rollRarity(staff, items.rarities(), 500, new Random(seed));
            assertTrue(rarity.isAtLeast(RarityTier.UNCOMMON) && rarity != RarityTier.UNIQUE, rarity::toString);

            ItemStack stack = items.generator().create(blade, RarityTier.RARE, items.rarities(), 1, seed);
            ItemInstance instance = items.inspect(stack).orElseThrow();
            Map<Stat, Double> stats = instance.stats();
            // Range 4..7 and a fixed 0.02, times the rare multiplier 1.35, rounded.
            double damage = stats.get(Stat.ATTACK_DAMAGE);
            // 4 × 1.35 = 5.4 and 7 × 1.35 = 9.45, taken as 9.5 after rounding, with a small
            // tolerance for floating point.
            assertTrue(damage >= 5.4 - 1e-9 && damage <= 9.5 + 1e-9, () -> "damage " + damage);
            // The fixed 0.02 gives 0.02 × 1.35 = 0.027 for every seed.
            assertEquals(0.027, stats.get(Stat.CRITICAL_CHANCE), 1e-9);
            assertTrue(instance.itemLevel() >= 1 && instance.itemLevel() <= 5);
            assertEquals(1, instance.socketCount());
        }
        // The rarity roll does not decide the stat rolls: common helms roll armor 1..3 in full.
        ItemDefinition helm = items.byId("iron_helm").orElseThrow();
        // One common helm above 2.5 armour among 300 random rolls shows that the top of the 1..3
        // range is reachable at common rarity.
        assertTrue(java.util.stream.IntStream.range(0, 300)
                .mapToObj(index -> items.inspect(items.generator().createRandom(helm, items.rarities(), 0, 1)).orElseThrow())
                .anyMatch(helmet -> helmet.rarity() == RarityTier.COMMON && helmet.stats().get(Stat.ARMOR) > 2.5));
    }

    @Test
    void gearOfAnotherClassWarnsAndAddsNothingUntilTheClassFits() {
        join("W4Mage");
        // Slot 1 is held while the staff is given, so the first reading is taken without the staff
        // in hand.
        run("CONSOLE", "close W4Mage", "hold W4Mage 1", "rpg item give W4Mage apprentice_staff");
        double mana = profile("W4Mage").stats().get(Stat.MAX_MANA);
        // Holding slot 0 puts the staff in hand; the player gets the class warning and max mana
        // stays as it was.
        assertTrue(run("W4Mage", "hold W4Mage 0", "wait 2").contains("Apprentice Staff is for: mage."));
        assertEquals(mana, profile("W4Mage").stats().get(Stat.MAX_MANA), 1e-9);

        run("CONSOLE", "rpg class set W4Mage mage", "wait 2");
        // Read while the staff is still held and now usable, so switching away to slot 1 must
        // lower max mana.
        double classOnly = profile("W4Mage").stats().get(Stat.MAX_MANA);
        run("CONSOLE", "hold W4Mage 1", "wait 2");
        assertTrue(classOnly > profile("W4Mage").stats().get(Stat.MAX_MANA), "the staff adds max mana once usable");
    }

    @Test
    void upgradeAndReforgeAreRefusedWithoutMoney() {
        join("W4Poor");
        run("CONSOLE", "rpg item give W4Poor iron_blade", "money W4Poor 100", "W4Poor: /rpg item upgrade");
        long seed = held("W4Poor").seed();
        // Slot 15 tries the upgrade and slot 16 the reforge, with only $100 to hand.
        List<String> seen = said("W4Poor", "click W4Poor 15", "click W4Poor 16");
        // At upgrade level 0 the reforge costs twice the 500 upgrade, 1000, compared with 1350
        // once a blade is at +1.
        assertEquals(List.of("You need $500.00.", "You need $1,000.00."), seen);
        assertEquals(0, held("W4Poor").upgradeLevel());
        // A refused payment changes neither the level, the seed nor the balance.
        assertEquals(seed, held("W4Poor").seed());
        assertEquals(List.of("W4Poor has $100.00"), run("CONSOLE", "money W4Poor"));
    }

    @Test
    void socketsRefuseARuneWhenFullAndExtractionWhenEmpty() {
        join("W4Sock");
        run("CONSOLE", "close W4Sock", "rpg item give W4Sock iron_helm 1 uncommon", "hold W4Sock 0");
        // The uncommon helm's single socket is empty, so removal is refused before anything is
        // inserted.
        assertTrue(run("W4Sock", "W4Sock: /rpg item socket remove 1").contains("That socket is empty."));

        // Fills the socket with a ruby rune from the off hand, then moves a sapphire rune to the
        // off hand for a second try.
        run("CONSOLE", "hold W4Sock 1", "rpg item give W4Sock ruby_rune", "swap W4Sock", "hold W4Sock 0",
                "W4Sock: /rpg item socket insert", "hold W4Sock 1", "rpg item give W4Sock sapphire_rune",
                "swap W4Sock", "hold W4Sock 0");
        assertEquals(List.of("Iron Helm has no free socket."), said("W4Sock", "W4Sock: /rpg item socket insert"));
        // The refused rune stays in the off hand and the socket keeps the first one.
        assertNotEquals(null, items().inspect(Bukkit.getPlayerExact("W4Sock").getInventory().getItemInOffHand())
                .filter(rune -> rune.definitionId().equals("sapphire_rune")).orElse(null));
        assertEquals(List.of("ruby_rune"), held("W4Sock").sockets());
    }

    private static ItemService items() {
        return service(ItemService.class);
    }

    private static PlayerProfile profile(String name) {
        return service(ProfileService.class).find(Bukkit.getPlayerExact(name)).orElseThrow();
    }

    private static ItemInstance held(String name) {
        return items().inspect(Bukkit.getPlayerExact(name).getInventory().getItemInMainHand()).orElseThrow();
    }
}
