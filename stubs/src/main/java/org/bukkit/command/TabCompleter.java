// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.command;

import java.util.List;

/** Offers completions for the word being typed. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
