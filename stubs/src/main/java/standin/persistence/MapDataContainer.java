// Stand-in for the Paper server API, written from the plugin's callers: a data container over a map.
package standin.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object raw = values.get(key);
        if (!type.getPrimitiveType().isInstance(raw)) return null;
        return type.fromPrimitive(type.getPrimitiveType().cast(raw), this);
    }

    @Override
    public <T, Z> Z getOrDefault(NamespacedKey key, PersistentDataType<T, Z> type, Z defaultValue) {
        Z value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The stored primitives by key (live view). */
    public Map<NamespacedKey, Object> raw() {
        return values;
    }

    public MapDataContainer copy() {
        MapDataContainer copy = new MapDataContainer();
        values.forEach((k, v) -> copy.values.put(k, v instanceof byte[] bytes ? bytes.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapDataContainer other) || !other.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = other.values.get(e.getKey());
            boolean same = v instanceof byte[] a && e.getValue() instanceof byte[] b
                    ? java.util.Arrays.equals(a, b) : e.getValue().equals(v);
            if (!same) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
