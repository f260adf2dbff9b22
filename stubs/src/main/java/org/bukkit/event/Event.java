// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event;

/** Base of every event; each concrete event names its handler list. */
public abstract class Event {
    public abstract HandlerList getHandlers();
}
