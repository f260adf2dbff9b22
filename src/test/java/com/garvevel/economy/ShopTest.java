/*
 * Checks shops through the menu, the commands and ShopService. It covers buying and selling, slot
 * placement for an entry with no slot, the loader dropping entries whose adjusted sell price is
 * above their buy price, and refusals for lack of money or stock. Results are read from the
 * player's storage contents and Vault wallet. One test edits economy.yml on disk and restores it
 * in a finally block followed by a reload.
 */
package com.garvevel.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.hook.VaultHook;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ShopTest extends PluginTest {

    private static double wallet(String name) {
        return service(VaultHook.class).balance(Bukkit.getPlayerExact(name));
    }

    /**
     * Sums the amounts over every non-empty storage slot, so split stacks count together; armour
     * and offhand slots are not part of the storage contents.
     */
    private static int count(String name, Material type) {
        Player player = Bukkit.getPlayerExact(name);
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == type).mapToInt(stack -> stack.getAmount()).sum();
    }

    /** Joins and closes the class menu that opens for players without a class. */
    private static void enter(String name) {
        join(name);
        run(name, "wait 30", "close " + name);
    }

    @Test
    void buysAndSellsThroughTheMenuAndTheCommands() {
        enter("W6ShopAnn");
        List<String> list = run("W6ShopAnn", "money W6ShopAnn 100", "W6ShopAnn: /rpg shop list");
        assertTrue(list.stream().anyMatch(line -> line.contains("General Store")));
        assertTrue(list.stream().anyMatch(line -> line.contains("Curiosities")));

        // A left click on slot 10 buys 8 bread for 10; the right click that follows sells all 8
        // back for 2, taking the wallet from 100 to 90 and then to 92.
        run("W6ShopAnn", "W6ShopAnn: /rpg shop open general", "click W6ShopAnn 10 left");
        assertEquals(8, count("W6ShopAnn", Material.BREAD));
        assertEquals(90.0, wallet("W6ShopAnn"), 1e-9);
        run("W6ShopAnn", "click W6ShopAnn 10 right", "close W6ShopAnn");
        assertEquals(0, count("W6ShopAnn", Material.BREAD));
        assertEquals(92.0, wallet("W6ShopAnn"), 1e-9);

        run("W6ShopAnn", "W6ShopAnn: /rpg shop buy general iron_ingot 2", "W6ShopAnn: /rpg shop sell general iron_ingot");
        assertEquals(4, count("W6ShopAnn", Material.IRON_INGOT));
        assertEquals(24.0, wallet("W6ShopAnn"), 1e-9);
    }

    /** An entry without a slot takes a free one, not the slot another entry declares. */
    @Test
    void entryWithoutSlotLeavesTheDeclaredSlotsAlone() throws Exception {
        enter("W6ShopCat");
        File file = new File(plugin.getDataFolder(), "economy.yml");
        String original = Files.readString(file.toPath());
        try {
            // Bread is moved to slot 0 and the ingot entry loses its slot 11 line, so the ingot
            // has to take free slot 1 and not slot 0. The search strings must match the file's
            // indentation exactly, otherwise replaceFirst leaves the text unchanged.
            Files.writeString(file.toPath(), original.replaceFirst("          slot: 10\n", "          slot: 0\n")
                    .replaceFirst("          slot: 11\n", ""));
            run("CONSOLE", "rpg reload");
            run("W6ShopCat", "W6ShopCat: /rpg shop open general");
            List<String> view = run("CONSOLE", "view W6ShopCat");
            assertTrue(view.stream().anyMatch(line -> line.startsWith("  0: BREAD")), view.toString());
            assertTrue(view.stream().anyMatch(line -> line.startsWith("  1: IRON_INGOT")), view.toString());
        } finally {
            // Restores the file and reloads even when an assertion fails, because later tests read
            // the same economy.yml.
            Files.writeString(file.toPath(), original);
            run("CONSOLE", "close W6ShopCat", "rpg reload");
        }
    }

    @Test
    void anEntryThatSellsAboveItsBuyPriceAfterTheMultipliersIsSkipped() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // With the 0.5 buy multiplier, bread buys at 5 but sells at 8 and is skipped, while the
        // ingot buys at 20 and sells at 12, so it stays.
        yaml.loadFromString("""
                buy-multiplier: 0.5
                sell-multiplier: 1.0
                entries:
                  bread: {item: BREAD, buy: 10.0, sell: 8.0}
                  ingot: {item: IRON_INGOT, buy: 40.0, sell: 12.0}
                """);
        ShopDefinition stall = new ShopDefinitionLoader(Logger.getLogger("test")).load("stall", yaml, Set.of());
        assertEquals(List.of("ingot"), stall.entries().stream().map(ShopEntry::id).toList());
    }

    @Test
    void refusesWithoutMoneyAndWithoutStock() {
        join("W6ShopBob");
        List<String> seen = run("W6ShopBob", "money W6ShopBob 5", "W6ShopBob: /rpg shop buy general bread");
        assertTrue(seen.stream().anyMatch(line -> line.contains("cannot afford")));
        assertEquals(0, count("W6ShopBob", Material.BREAD));
        assertEquals(5.0, wallet("W6ShopBob"), 1e-9);

        ShopService shops = service(ShopService.class);
        ShopDefinition curiosities = shops.byId("curiosities").orElseThrow();
        ShopEntry ring = curiosities.entry("ring_of_vigor");
        // Reads the current stock so the test fits whatever the config sets; the money covers
        // stock + 1 rings at 1200 each, so exactly 1200 should remain once all the stock is
        // bought.
        int stock = shops.stockOf(curiosities, ring);
        run("W6ShopBob", "rpg level W6ShopBob 5", "money W6ShopBob " + 1200.0 * (stock + 1),
                "W6ShopBob: /rpg shop buy curiosities ring_of_vigor " + stock);
        assertEquals(0, shops.stockOf(curiosities, ring));
        seen = run("W6ShopBob", "W6ShopBob: /rpg shop buy curiosities ring_of_vigor");
        assertTrue(seen.stream().anyMatch(line -> line.contains("out of stock")));
        assertEquals(stock, count("W6ShopBob", Material.GOLD_NUGGET));
        // The refused purchase takes nothing, so one ring's price is still in the wallet.
        assertEquals(1200.0, wallet("W6ShopBob"), 1e-9);
    }
}
