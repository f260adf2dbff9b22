// Stand-in for the Paper server API, written from the plugin's callers: a data container over a map.
package standin.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Keeps each value in its primitive form; {@link #raw()} exposes them for copying and encoding. */
public final class MapDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("null key, type or value");
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object raw = values.get(key);
        if (!type.getPrimitiveType().isInstance(raw)) return null;
        return type.fromPrimitive(type.getPrimitiveType().cast(raw), this);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** The stored primitives by key (live view). */
    public Map<NamespacedKey, Object> raw() {
        return values;
    }

    public MapDataContainer copy() {
        MapDataContainer copy = new MapDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapDataContainer other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
