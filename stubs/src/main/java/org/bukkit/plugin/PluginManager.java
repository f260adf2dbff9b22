// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Holds the loaded plugins and hands events to their listeners. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
