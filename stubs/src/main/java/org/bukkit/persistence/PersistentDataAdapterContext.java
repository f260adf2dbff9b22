// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.persistence;

/** Context handed to data types while they convert values. */
public interface PersistentDataAdapterContext {
}
