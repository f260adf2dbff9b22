// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

/** Lookup of keyed game objects by their namespaced key. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Attribute> ATTRIBUTE = Simple.of(Attribute.values());
    Registry<Sound> SOUNDS = Simple.of(Sound.values());
    Registry<Enchantment> ENCHANTMENT = Simple.of(Enchantment.values());

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    /** A fixed registry over a set of values. */
    final class Simple<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        @SafeVarargs
        static <T extends Keyed> Simple<T> of(T... values) {
            Simple<T> registry = new Simple<>();
            for (T value : values) registry.entries.put(value.getKey(), value);
            return registry;
        }

        @Override
        public T get(NamespacedKey key) {
            return entries.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return entries.values().iterator();
        }
    }
}
