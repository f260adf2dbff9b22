package com.garvevel.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One read-only YAML file in the plugin's data folder.
 *
 * <p>A missing file is first copied from the default bundled in the jar. The bundled copy also
 * serves as defaults, so a key that an older file lacks falls back to the shipped value in
 * {@link #getStringList} and {@link #section}; the typed getters return the caller's default.</p>
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String name;
    /** Swapped in one write on reload, so readers on other threads never see a half-loaded file. */
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Reads the file, copying the bundled default first; a broken file throws. */
    public void load() {
        yaml = read();
    }

    /** Reads the file again; a broken file keeps the previous contents and logs a warning. */
    public void reload() {
        try {
            yaml = read();
        } catch (IllegalStateException failure) {
            plugin.getLogger().log(Level.WARNING, "Kept the previous " + name + ": " + failure.getMessage());
        }
    }

    private YamlConfiguration read() {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists() && plugin.getResource(name) != null) {
            plugin.saveResource(name, false);
        }
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (file.exists()) {
                loaded.load(file);
            }
        } catch (IOException | InvalidConfigurationException failure) {
            throw new IllegalStateException("Could not read " + file + ": " + failure.getMessage(), failure);
        }
        YamlConfiguration bundled = bundled();
        if (bundled != null) {
            loaded.setDefaults(bundled);
        }
        return loaded;
    }

    private YamlConfiguration bundled() {
        InputStream stream = plugin.getResource(name);
        if (stream == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException failure) {
            return null;
        }
    }

    /** The value at the path, or the default when it is not set; an empty string stays empty. */
    public String getString(String path, String def) {
        return yaml.getString(path, def);
    }

    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    public long getLong(String path, long def) {
        return yaml.getLong(path, def);
    }

    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return yaml.getBoolean(path, def);
    }

    /** The list at the path; empty, never null, when it is absent. */
    public List<String> getStringList(String path) {
        List<String> list = yaml.getStringList(path);
        return list == null ? List.of() : list;
    }

    /** The section at the path; an empty section, never null, when it is absent. */
    public ConfigurationSection section(String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        return section == null ? new MemoryConfiguration() : section;
    }
}
