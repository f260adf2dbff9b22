/*
 * Unit tests of SubCommand that need no server. They cover case-insensitive matching of the name
 * and aliases, the usage key, and filter, which keeps case-insensitive prefix matches in their
 * original order.
 */
package com.garvevel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class SubCommandTest {
    /**
     * An anonymous subclass with an empty execute, built with the name reload, a permission, the
     * flag false and the alias rl.
     */
    private final SubCommand reload = new SubCommand("reload", "garvevel.command.reload", false, "rl") {
        @Override
        public void execute(CommandSender sender, String[] args) {
        }
    };

    @Test
    void matchesTheNameAndAliasesIgnoringCase() {
        assertTrue(reload.matches("RELOAD"));
        assertTrue(reload.matches("Rl"));
        // "rel" is only a prefix, so matches needs the whole name or alias.
        assertFalse(reload.matches("rel"));
        // The usage key follows the pattern "commands." + name + ".usage".
        assertEquals("commands.reload.usage", reload.usageKey());
    }

    @Test
    void filterKeepsPrefixMatchesInOrderIgnoringCase() {
        List<String> options = List.of("Warrior", "mage", "wanderer");
        // "mage" is dropped, and "Warrior" stays ahead of "wanderer" as in the input.
        assertEquals(List.of("Warrior", "wanderer"), SubCommand.filter(options, "WA"));
        assertEquals(options, SubCommand.filter(options, ""));
        // options comes from List.of and cannot be changed, so adding to the result without an
        // exception shows that filter returns a modifiable list even for an empty prefix.
        SubCommand.filter(options, "").add("copy");
    }
}
