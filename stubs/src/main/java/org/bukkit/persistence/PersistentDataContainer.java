// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed key/value data stored on an item or an entity. */
public interface PersistentDataContainer extends PersistentDataAdapterContext {

    <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value);

    /** True when the key holds a value stored as this type's primitive. */
    <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type);

    /** The value, or null when absent or stored as another type. */
    <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type);

    void remove(NamespacedKey key);
}
