// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A {@code namespace:key} identifier. */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Checks only the two character patterns; Bukkit also rejects a key whose full
        // namespace:key text reaches 256 characters, which this stub accepts.
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses {@code ns:key} or a bare key (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : colon == 0 ? MINECRAFT : text.substring(0, colon);
        String k = colon < 0 ? text : text.substring(colon + 1);
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
