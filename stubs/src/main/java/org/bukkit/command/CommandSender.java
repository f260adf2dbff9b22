// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. Messages arrive as adventure components. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
