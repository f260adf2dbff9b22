// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event class, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * The same RegisteredListener registered twice is added twice here, while Bukkit throws
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.add(listener);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners.clear();
        listeners.addAll(sorted);
    }

    public void unregister(Listener listener) { listeners.removeIf(r -> r.getListener() == listener); }

    public void unregister(Plugin plugin) { listeners.removeIf(r -> r.getPlugin() == plugin); }

    public RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Listener listener) { for (HandlerList list : ALL) list.unregister(listener); }

    public static void unregisterAll(Plugin plugin) { for (HandlerList list : ALL) list.unregister(plugin); }

    public static void unregisterAll() { for (HandlerList list : ALL) list.listeners.clear(); }
}
