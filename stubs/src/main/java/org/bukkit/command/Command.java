// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.command;

/** A named command, as declared in plugin.yml. */
public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
