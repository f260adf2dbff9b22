/*
 * Checks the /rpg root command from the console and from a player. It covers the help header and
 * lines, "?" giving the same help, the unknown-word reply, the player-only refusal on the console,
 * the permission refusal, help limited to what the sender may use, upper-case subcommands, and tab
 * completion limited to permitted subcommands.
 */
package com.garvevel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class RootCommandTest extends PluginTest {
    @Test
    void helpUnknownWordMissingPermissionAndPlayerOnlyFromTheConsole() {
        List<String> help = run("CONSOLE", "rpg");
        assertEquals("GarveVel commands:", help.get(0));
        assertTrue(help.contains("/rpg reload - Reload the configuration files."));
        // "?" must produce exactly the same list as a bare "rpg".
        assertEquals(help, run("CONSOLE", "rpg ?"));
        assertEquals(List.of("Unknown command 'frobnicate'. Type /rpg help for a list."), run("CONSOLE", "rpg frobnicate"));
        assertEquals(List.of("Only players can use this command."), run("CONSOLE", "rpg stats"));

        join("W1Root");
        assertTrue(run("W1Root", "W1Root: /rpg reload").contains("You do not have permission to do that."));
        // The upper-case HELP still resolves, so subcommand names are matched ignoring case.
        List<String> playerHelp = run("W1Root", "W1Root: /rpg HELP");
        assertTrue(playerHelp.contains("/rpg stats - Open your stat sheet."));
        assertFalse(playerHelp.stream().anyMatch(line -> line.startsWith("/rpg reload")));
    }

    @Test
    void completionOffersOnlyPermittedSubcommands() {
        join("W1Tab");
        PluginCommand rpg = plugin.getCommand("rpg");
        // The console's "RE" completes to reload in lower case, while a player without the reload
        // permission is offered nothing for "re".
        assertEquals(List.of("reload"), rpg.tabComplete(Bukkit.getConsoleSender(), "rpg", new String[] {"RE"}));
        assertEquals(List.of(), rpg.tabComplete(Bukkit.getPlayerExact("W1Tab"), "rpg", new String[] {"re"}));
    }
}
