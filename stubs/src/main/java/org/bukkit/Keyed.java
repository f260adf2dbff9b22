// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** Something that has a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
