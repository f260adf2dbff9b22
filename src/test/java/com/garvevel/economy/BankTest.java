/*
 * Exercises the bank through the menu, the player and admin commands, and directly through
 * BankService and BankRepository. It covers deposits and withdrawals, savings kept across a quit,
 * setting a balance on accounts that are loading or not loaded, the capacity cap, and interest
 * applied when an account loads. Account ids come from names through idOf, so stored rows can be
 * seeded before a player joins, and wallet and savings read the two balances that each test
 * compares.
 */
package com.garvevel.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.hook.VaultHook;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class BankTest extends PluginTest {

    private static final long HOUR = 3_600_000L;

    private static double wallet(String name) {
        return service(VaultHook.class).balance(Bukkit.getPlayerExact(name));
    }

    /**
     * Builds the name-based offline-mode UUID, so seeded rows carry the same id as the player who
     * later joins under that name.
     */
    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static double savings(String name) {
        return service(BankService.class).balanceOf(idOf(name));
    }

    /** Joins and closes the class menu that opens for players without a class. */
    private static void enter(String name) {
        join(name);
        run(name, "wait 30", "close " + name);
    }

    @Test
    void depositsWithdrawsAndKeepsSavingsAcrossQuit() {
        enter("W6BankAnn");
        join("W6BankOp");
        // Clicking slot 20 deposits 1000 of the 3000 given, which leaves 2000 in the wallet.
        run("W6BankAnn", "op W6BankOp", "wait 10", "money W6BankAnn 3000", "W6BankAnn: /rpg bank", "click W6BankAnn 20 left");
        assertEquals(2000.0, wallet("W6BankAnn"), 1e-9);
        assertEquals(1000.0, savings("W6BankAnn"), 1e-9);

        // Withdrawing 100 leaves 900 saved and 2100 in the wallet; deposit all then moves all 2100
        // back, so savings reach 3000 and the wallet 0.
        run("W6BankAnn", "W6BankAnn: /rpg bank withdraw 100", "W6BankAnn: /rpg bank deposit all");
        assertEquals(0.0, wallet("W6BankAnn"), 1e-9);
        List<String> seen = run("W6BankAnn", "W6BankAnn: /rpg bank balance");
        assertTrue(seen.stream().anyMatch(line -> line.contains("Savings: $3,000.00")));

        // The quit and rejoin check that the balance set to 2500 survives the account being
        // unloaded and loaded again.
        run("W6BankOp", "W6BankOp: /rpg bank set W6BankAnn 2500", "quit W6BankAnn", "wait 10");
        join("W6BankAnn");
        run("W6BankAnn", "wait 10");
        assertEquals(2500.0, savings("W6BankAnn"), 1e-9);
        seen = run("W6BankOp", "W6BankOp: /rpg bank top", "wait 10");
        assertTrue(seen.stream().anyMatch(line -> line.contains("W6BankAnn - $2,500.00")));
    }

    @Test
    void setKeepsTheTotalsOfAnAccountNotLoaded() throws SQLException {
        BankRepository repository = service(BankRepository.class);
        for (String name : List.of("W6BankLate", "W6BankAway")) {
            // Each seeded row has a balance of 1000 and a deposit total of 1000, and set must
            // leave the total unchanged.
            BankAccount stored = new BankAccount(idOf(name), 1000.0, System.currentTimeMillis());
            stored.totalDeposited(1000.0);
            repository.save(stored);
        }
        join("W6BankSetter");
        // The set arrives while the joining player's account is still loading.
        run("W6BankSetter", "op W6BankSetter", "join W6BankLate", "W6BankSetter: /rpg bank set W6BankLate 2500");
        service(BankService.class).setBalance(idOf("W6BankAway"), 700.0);
        // Polls for up to 100 ticks until the loading account and the stored row of the absent
        // account both show their new balances.
        for (int tick = 0; tick < 100 && (savings("W6BankLate") != 2500.0
                || repository.load(idOf("W6BankAway")).orElseThrow().balance() != 700.0); tick++) {
            server.run("wait 1");
        }
        assertEquals(2500.0, savings("W6BankLate"), 1e-9);
        assertEquals(1000.0, repository.load(idOf("W6BankLate")).orElseThrow().totalDeposited(), 1e-9);
        assertEquals(1000.0, repository.load(idOf("W6BankAway")).orElseThrow().totalDeposited(), 1e-9);
        // The set for W6BankAway reaches storage without loading the account into the service.
        assertTrue(service(BankService.class).accountOf(idOf("W6BankAway")).isEmpty());
    }

    @Test
    void capacityBoundsDepositsAndInterest() throws SQLException {
        join("W6BankCap");
        // 100,001 is over the 100,000 capacity, so the deposit is refused and both balances stay
        // as they were.
        List<String> seen = run("W6BankCap", "wait 10", "money W6BankCap 200000", "W6BankCap: /rpg bank deposit 100001");
        assertTrue(seen.stream().anyMatch(line -> line.contains("holds at most $100,000.00")));
        assertEquals(200000.0, wallet("W6BankCap"), 1e-9);
        assertEquals(0.0, savings("W6BankCap"), 1e-9);

        // Five hourly periods at 1% would take 99,990 to about 105,090, so the loaded balance
        // stops at the cap of 100,000.
        service(BankRepository.class).save(new BankAccount(idOf("W6BankRich"), 99_990.0, System.currentTimeMillis() - 5 * HOUR));
        join("W6BankRich");
        run("W6BankRich", "wait 10");
        assertEquals(100_000.0, savings("W6BankRich"), 1e-9);
    }

    @Test
    void interestCompoundsWholePeriodsWhenTheAccountLoads() throws SQLException {
        // 3.5 hours contain three whole hourly periods at 1% each, so 1000 becomes 1030.301,
        // reported as $30.30 interest; the extra half hour earns nothing.
        service(BankRepository.class).save(new BankAccount(idOf("W6BankSaver"), 1000.0, System.currentTimeMillis() - 7 * HOUR / 2));
        List<String> seen = run("W6BankSaver", "join W6BankSaver", "wait 20");
        assertEquals(1000.0 * 1.01 * 1.01 * 1.01, savings("W6BankSaver"), 1e-6);
        assertTrue(seen.stream().anyMatch(line -> line.contains("earned $30.30 interest")));
    }
}
