// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dot-separated paths. Getters with an explicit default return it when
 * the path is not set here; getters without one fall back to the root's defaults, then to zero/null.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    String getCurrentPath();

    Configuration getRoot();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes it, a map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> values);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    /** Never null: strings and scalars of the list as text, empty when absent. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
