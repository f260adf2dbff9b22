// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.command;

/** Runs a command typed by a sender. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
