// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One handler method of a listener, with its priority and cancel filter. */
public final class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;
    private final Class<?> eventType;
    private final Consumer<Event> executor;

    public RegisteredListener(Listener listener, Plugin plugin, EventPriority priority, boolean ignoreCancelled,
                              Class<?> eventType, Consumer<Event> executor) {
        this.listener = listener;
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
        this.eventType = eventType;
        this.executor = executor;
    }

    public Listener getListener() { return listener; }

    public Plugin getPlugin() { return plugin; }

    public EventPriority getPriority() { return priority; }

    /** Runs the handler unless the event is of another type or cancelled and ignored. */
    public void callEvent(Event event) {
        if (!eventType.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        executor.accept(event);
    }
}
