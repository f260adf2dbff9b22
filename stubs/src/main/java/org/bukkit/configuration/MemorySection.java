// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section over an ordered map; nested sections are MemorySections. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String name;

    /** The root section of a configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Only a Configuration can be a root section");
        }
        this.root = configuration;
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.root = parent.getRoot();
        this.name = name;
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override public String getCurrentPath() { return path; }
    @Override public Configuration getRoot() { return root; }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(values, "", deep);
        return values;
    }

    private void collect(Map<String, Object> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            into.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) {
                child.collect(into, prefix + e.getKey() + ".", true);
            }
        }
    }

    /** The value here, else the root defaults' value for the same full path. */
    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null ? value : defaultValue(path);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection section = child instanceof ConfigurationSection s ? s : null;
            if (section == null) {
                if (value == null) return;
                section = createSection(head);
            }
            section.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> values) createSection(path, values);
        else map.put(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = map.get(head) instanceof ConfigurationSection s ? s : createSection(head);
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> nested) section.createSection(String.valueOf(k), nested);
            else section.set(String.valueOf(k), v);
        });
        return section;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    /**
     * getInt, getLong and both getDouble forms parse numeric text such as "5" through number(),
     * while Bukkit's getters give the fallback for any value that is not a Number.
     */
    @Override public int getInt(String path, int def) { return (int) number(get(path, null), def); }
    @Override public long getLong(String path, long def) { return whole(get(path, null), def); }
    @Override public double getDouble(String path) { return number(get(path), 0); }
    @Override public double getDouble(String path, double def) { return number(get(path, null), def); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    /** A whole number kept exact; other numbers and numeric text truncated. */
    private static long whole(Object value, long def) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return (long) number(value, def);
    }

    /** A number, or numeric text, as a double; the fallback otherwise. */
    private static double number(Object value, double def) {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException notNumeric) {
                return def;
            }
        }
        return def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                result.add(item.toString());
            }
        }
        return result;
    }

    /** The section here; when absent, the defaults' section at this path; else null. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at this path, this stub returns the defaults' own
        // section, while Bukkit creates a new empty section at this path and returns that.
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return defaultValue(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', values=" + map + "]";
    }
}
