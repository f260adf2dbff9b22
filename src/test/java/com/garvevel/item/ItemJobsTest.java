/*
 * Runs the player-facing item commands end to end: giving, inspecting, wearing, forging, socketing
 * and accessory slots. Each test joins its own player and sends commands and clicks through the
 * PluginTest runner. Results are read from chat lines, from the "inv" and "view" dumps, and from
 * ItemService and ProfileService views of the held item and live profile. The forge test registers
 * a listener only for the length of its clicks and removes it in a finally block, so no other test
 * inherits a forced success.
 */
package com.garvevel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.api.event.ItemUpgradeEvent;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs 19 to 23: items given, worn, upgraded, socketed and worn as accessories, as players run them. */
class ItemJobsTest extends PluginTest {

    @Test
    void adminGivesRpgItemsThatPlayersListAndInspect() {
        join("W4Gift");
        assertTrue(run("CONSOLE", "rpg item give W4Gift iron_blade 1 rare").get(0).contains("Gave 1x Iron Blade"));
        List<String> seen = run("W4Gift", "W4Gift: /rpg item inspect", "W4Gift: /rpg item list accessory");
        // A freshly given item starts at upgrade +0 out of the 7 shown.
        assertTrue(seen.contains("Rarity: Rare Upgrade: +0/7"), seen::toString);
        // iron_blade has one socket in items.yml.
        assertTrue(seen.stream().anyMatch(line -> line.contains("Sockets: 0/1")), seen::toString);
        // The accessory listing, whose output shares this list with the inspect lines, reports two
        // entries.
        assertTrue(seen.contains("Items (2):"), seen::toString);
        // A rune stacks to 1, so three are three stacks.
        run("CONSOLE", "rpg item give W4Gift ruby_rune 3");
        assertEquals(3, run("CONSOLE", "inv W4Gift").stream().filter(line -> line.contains("x1 'Ruby Rune'")).count());
    }

    @Test
    void wearingRpgArmourRaisesStats() {
        join("W4Wear");
        // Held slot 1 keeps the cuirass in slot 0 out of the hand until it is worn.
        run("CONSOLE", "close W4Wear", "hold W4Wear 1", "rpg item give W4Wear iron_cuirass");
        // Taken before wearing so the rise can be checked exactly; the cuirass's max health is a
        // fixed value, not a roll.
        double before = profile("W4Wear").stats().get(Stat.MAX_HEALTH);
        // Three ticks let the worn cuirass feed into the recomputed stats before they are read.
        run("CONSOLE", "wear W4Wear 0", "wait 3");
        // iron_cuirass gives a fixed 8 max health at common rarity.
        assertEquals(before + 8, profile("W4Wear").stats().get(Stat.MAX_HEALTH), 1e-9);
        // Defense is checked only as a lower bound, since only max health is asserted as fixed.
        assertTrue(profile("W4Wear").stats().get(Stat.DEFENSE) >= 3);
    }

    @Test
    void forgeUpgradesAndReforgesForMoney() {
        join("W4Forge");
        run("CONSOLE", "rpg item give W4Forge iron_blade", "money W4Forge 5000");
        // Forces a 100 % success chance so the upgrade cannot fail at random and the cost message
        // is certain.
        Listener sure = new Listener() {
            @EventHandler
            public void onUpgrade(ItemUpgradeEvent event) {
                event.successChance(1.0);
            }
        };
        Bukkit.getPluginManager().registerEvents(sure, plugin);
        try {
            // Slot 15 in the forge menu is the upgrade button; slot 16 below is reforge.
            List<String> seen = run("W4Forge", "W4Forge: /rpg item upgrade", "click W4Forge 15");
            assertTrue(seen.contains("Iron Blade upgraded for $500.00!"), seen::toString);
        } finally {
            org.bukkit.event.HandlerList.unregisterAll(sure);
        }
        ItemInstance blade = held("W4Forge");
        assertEquals(1, blade.upgradeLevel());
        // The seed is kept to prove that reforging rerolls the item.
        long seed = blade.seed();
        // Reforging costs twice the next upgrade: 500 * 1.35 * 2.
        assertTrue(run("W4Forge", "click W4Forge 16").contains("Iron Blade was reforged for $1,350.00."));
        assertNotEquals(seed, held("W4Forge").seed());
        // 5000 minus the 500 upgrade and the 1350 reforge leaves 3150.
        assertEquals(List.of("W4Forge has $3,150.00"), run("CONSOLE", "money W4Forge"));
    }

    @Test
    void runeGoesIntoASocketAndComesOut() {
        join("W4Rune");
        // An uncommon helm gets the rarity's one socket; the rune goes to the off hand.
        run("CONSOLE", "close W4Rune", "rpg item give W4Rune ruby_rune", "hold W4Rune 0", "swap W4Rune",
                "rpg item give W4Rune iron_helm 1 uncommon", "wait 2");
        double before = profile("W4Rune").stats().get(Stat.MAX_HEALTH);
        List<String> seen = run("W4Rune", "W4Rune: /rpg item socket insert");
        // One socket and one rune leave no free socket.
        assertTrue(seen.contains("Set Ruby Rune into Iron Helm. Free sockets: 0."), seen::toString);
        assertEquals(List.of("ruby_rune"), held("W4Rune").sockets());
        // The ruby rune adds 10 max health while set; taking it out returns the stat to the
        // earlier value.
        assertEquals(before + 10, profile("W4Rune").stats().get(Stat.MAX_HEALTH), 1e-9);

        assertTrue(run("W4Rune", "W4Rune: /rpg item socket remove 1").contains("Ruby Rune crumbled as it was taken out."));
        // The emptied socket stays in the list as an empty entry, so the helm keeps its socket
        // count.
        assertEquals(List.of(""), held("W4Rune").sockets());
        assertEquals(before, profile("W4Rune").stats().get(Stat.MAX_HEALTH), 1e-9);
    }

    @Test
    void accessoriesAreWornThroughTheMenuAndKeptAcrossRejoin() {
        join("W4Acc");
        // The menu opens over the player's inventory, so the clicks below go to raw slots of the
        // combined view.
        run("CONSOLE", "rpg item give W4Acc lucky_charm", "W4Acc: /rpg item accessories");
        // Raw slot 72 is hotbar slot 0 below the five-row menu; 10 is the first accessory slot.
        run("CONSOLE", "click W4Acc 72", "click W4Acc 10", "close W4Acc");
        assertTrue(profile("W4Acc").stats().get(Stat.LUCK) >= 3);
        // The charm has left the inventory, so it sits in the accessory slot rather than being
        // copied there.
        assertTrue(run("CONSOLE", "inv W4Acc").stream().noneMatch(line -> line.contains("FEATHER")));

        // Twenty ticks give the quit time to store the profile before the rejoin loads it.
        run("CONSOLE", "quit W4Acc", "wait 20");
        join("W4Acc");
        // Accessory slot 0 comes back holding the same definition after the rejoin.
        assertEquals("lucky_charm",
                service(ItemService.class).inspect(profile("W4Acc").accessory(0)).orElseThrow().definitionId());
        assertTrue(run("CONSOLE", "W4Acc: /rpg item accessories", "view W4Acc").stream()
                .anyMatch(line -> line.startsWith("  10: FEATHER x1 'Lucky Charm'")));
    }

    private static PlayerProfile profile(String name) {
        // Fails the test with an exception if the player has no loaded profile.
        return service(ProfileService.class).find(Bukkit.getPlayerExact(name)).orElseThrow();
    }

    private static ItemInstance held(String name) {
        Player player = Bukkit.getPlayerExact(name);
        // Throws when the main-hand item is not one ItemService recognises, so each call also
        // checks that the held item is an RPG item.
        return service(ItemService.class).inspect(player.getInventory().getItemInMainHand()).orElseThrow();
    }
}
