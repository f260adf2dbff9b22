/*
 * Checks player trades: requests, accepting, offering items and money, two-sided confirmation,
 * cancelling, and refusal of a second trade. Players enter through enter, which also closes the
 * class menu. Items are counted over inventory storage slots, and an open trade is detected by its
 * window holder. Requests are typed as commands, and the window is operated by raw slot clicks
 * through run.
 */
package com.garvevel.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.gui.menu.TradeMenu;
import com.garvevel.hook.VaultHook;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TradeTest extends PluginTest {

    private static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /**
     * Sums stack amounts of one material across storage slots, skipping empty (null) slots.
     */
    private static int count(String name, Material type) {
        return Arrays.stream(player(name).getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == type).mapToInt(stack -> stack.getAmount()).sum();
    }

    /**
     * A trade window counts as open when the top inventory's holder is a TradeMenu.
     */
    private static boolean inTradeMenu(String name) {
        return player(name).getOpenInventory().getTopInventory().getHolder() instanceof TradeMenu;
    }

    /** Joins and closes the class menu that opens for players without a class. */
    private static void enter(String name) {
        join(name);
        run(name, "wait 30", "close " + name);
    }

    @Test
    void bothConfirmSwapItemsAndMoney() {
        enter("W6TradeA");
        enter("W6TradeB");
        // A starts with 3 diamonds and 500, B with 5 emeralds and 100.
        run("W6TradeA", "give W6TradeA DIAMOND 3", "give W6TradeB EMERALD 5", "money W6TradeA 500", "money W6TradeB 100",
                "W6TradeA: /rpg trade W6TradeB", "W6TradeB: /rpg trade accept");
        assertTrue(inTradeMenu("W6TradeA") && inTradeMenu("W6TradeB"));
        // Raw slot 81 of a six-row window is the first hotbar slot.
        run("W6TradeA", "click W6TradeA 81 shift_left", "click W6TradeB 81 left",
                "W6TradeA: /rpg trade money 200", "W6TradeB: /rpg trade money 50", "click W6TradeA 45 left");
        // Only A has clicked confirm (slot 45), so nothing has moved yet.
        assertEquals(3, count("W6TradeA", Material.DIAMOND));
        // B's confirm completes the trade.
        run("W6TradeA", "click W6TradeB 45 left");

        VaultHook economy = service(VaultHook.class);
        assertEquals(0, count("W6TradeA", Material.DIAMOND));
        // B offered one emerald with a plain left click, and A's shift click offered all 3
        // diamonds.
        assertEquals(1, count("W6TradeA", Material.EMERALD));
        assertEquals(3, count("W6TradeB", Material.DIAMOND));
        assertEquals(4, count("W6TradeB", Material.EMERALD));
        // A: 500 - 200 offered + 50 received = 350. B: 100 - 50 + 200 = 250.
        assertEquals(350.0, economy.balance(player("W6TradeA")), 1e-9);
        assertEquals(250.0, economy.balance(player("W6TradeB")), 1e-9);
        // Both windows close once the trade completes.
        assertFalse(inTradeMenu("W6TradeA") || inTradeMenu("W6TradeB"));
    }

    @Test
    void aReciprocalRequestTradesWithThatRequesterAndCancelEndsItForBoth() {
        enter("W6TradeC");
        enter("W6TradeD");
        enter("W6TradeE");
        TradeService trades = service(TradeService.class);
        // C and D each ask E, then E asks D. Because D already asked E, this starts a trade with
        // D, not with C, the older requester.
        run("W6TradeE", "W6TradeC: /rpg trade W6TradeE", "W6TradeD: /rpg trade W6TradeE", "W6TradeE: /rpg trade W6TradeD");
        UUID e = player("W6TradeE").getUniqueId();
        assertEquals(player("W6TradeD").getUniqueId(), trades.sessionOf(e).orElseThrow().partnerOf(e));
        assertTrue(inTradeMenu("W6TradeD"));

        // A cancel from one side ends the session and closes the window for both players.
        run("W6TradeE", "W6TradeE: /rpg trade cancel");
        assertTrue(trades.sessionOf(e).isEmpty());
        assertTrue(trades.sessionOf(player("W6TradeD").getUniqueId()).isEmpty());
        assertFalse(inTradeMenu("W6TradeD") || inTradeMenu("W6TradeE"));
        // Cancels C's request to E, which is still pending.
        run("W6TradeC", "W6TradeC: /rpg trade cancel");
    }

    @Test
    void aPlayerAlreadyTradingOrAskingCannotAcceptAnotherRequest() {
        enter("W6TradeF");
        enter("W6TradeG");
        enter("W6TradeH");
        enter("W6TradeI");
        TradeService trades = service(TradeService.class);
        UUID g = player("W6TradeG").getUniqueId();
        // F asks first and H second. G's accept opens the trade with F, as the partner check below
        // shows.
        run("W6TradeG", "W6TradeF: /rpg trade W6TradeG", "W6TradeH: /rpg trade W6TradeG", "W6TradeG: /rpg trade accept");
        // A second accept while trading is refused.
        assertTrue(run("W6TradeG", "W6TradeG: /rpg trade accept").contains("You are already trading."));
        assertEquals(player("W6TradeF").getUniqueId(), trades.sessionOf(g).orElseThrow().partnerOf(g));
        // H's request stays unopened.
        assertFalse(inTradeMenu("W6TradeH"));

        // A player with a request of their own pending cannot take an older request to them.
        run("W6TradeG", "W6TradeG: /rpg trade cancel", "W6TradeH: /rpg trade cancel",
                "W6TradeH: /rpg trade W6TradeI", "W6TradeI: /rpg trade W6TradeF");
        assertTrue(run("W6TradeI", "W6TradeI: /rpg trade accept").contains("You are already trading."));
        // Cancels the two requests still pending.
        run("W6TradeI", "W6TradeI: /rpg trade cancel", "W6TradeH: /rpg trade cancel");
    }
}
