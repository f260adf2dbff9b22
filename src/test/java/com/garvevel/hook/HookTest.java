package com.garvevel.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The three plugin hooks, each against the stand-in server's Vault, PlaceholderAPI and LuckPerms. */
class HookTest extends PluginTest {
    @Test
    void aShopPriceIsPaidThroughTheVaultEconomy() {
        join("W1Vault");
        run("CONSOLE", "money W1Vault 500");
        assertTrue(run("W1Vault", "W1Vault: /rpg shop buy general bread 1").contains("Bought 8x BREAD for $10.00."));
        assertEquals(List.of("W1Vault has $490.00"), run("CONSOLE", "money W1Vault"));
    }

    @Test
    void placeholdersResolveThroughPlaceholderApi() {
        join("W1Papi");
        run("CONSOLE", "rpg xp give W1Papi 50");
        assertEquals(List.of("1 50% §a||||||||||§8|||||||||| %garvevel_nope%"), run("CONSOLE",
                "papi W1Papi %garvevel_level% %garvevel_progress% %garvevel_progress_bar% %garvevel_nope%"));
    }

    @Test
    void levelsGiveAndTakeTheLuckPermsGroups() {
        join("W1Perm");
        run("CONSOLE", "rpg level W1Perm 30");
        assertEquals(List.of("W1Perm is in the LuckPerms groups: adventurer, veteran"),
                groupsOnceSaved("W1Perm", "adventurer, veteran"));
        run("CONSOLE", "rpg level W1Perm 12", "quit W1Perm", "wait 10");
        join("W1Perm");
        assertEquals(List.of("W1Perm is in the LuckPerms groups: adventurer"), groupsOnceSaved("W1Perm", "adventurer"));
    }

    /**
     * The player's LuckPerms groups once LuckPerms has saved the expected ones, or as they stand
     * after 5 s: the hook's change is applied and saved off the main thread.
     */
    private static List<String> groupsOnceSaved(String name, String expected) {
        List<String> wanted = List.of(name + " is in the LuckPerms groups: " + expected);
        List<String> seen = run("CONSOLE", "groups " + name);
        for (int tick = 0; tick < 100 && !seen.equals(wanted); tick++) {
            seen = run("CONSOLE", "wait 1", "groups " + name);
        }
        return seen;
    }
}
