// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.command;

/** The server console, which holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
