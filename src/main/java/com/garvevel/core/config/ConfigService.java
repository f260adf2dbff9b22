/*
 * Keeps one ConfigFile per file name in a concurrent map, creating and loading each one the first
 * time it is requested. start loads all sixteen bundled names eagerly. reload refreshes every file
 * currently in the map, including extra names requested through get. stop empties the map, so a
 * later get builds and loads a new instance.
 */
package com.garvevel.core.config;

import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Lazily-loading registry of the plugin's YAML config files.
 */
public final class ConfigService implements Service, Reloadable {

    public static final String MAIN = "config.yml";
    public static final String DATABASE = "database.yml";
    public static final String MESSAGES = "messages.yml";
    public static final String STATS = "stats.yml";
    public static final String CLASSES = "classes.yml";
    public static final String SKILLS = "skills.yml";
    public static final String DAMAGE = "damage.yml";
    public static final String ITEMS = "items.yml";
    public static final String BOSSES = "bosses.yml";
    public static final String DUNGEONS = "dungeons.yml";
    public static final String QUESTS = "quests.yml";
    public static final String ECONOMY = "economy.yml";
    public static final String SOCIAL = "social.yml";
    public static final String GUILDS = "guilds.yml";
    public static final String PETS = "pets.yml";
    public static final String MOBS = "mobs.yml";

    /** Every file loaded up front on start. */
    private static final List<String> BUNDLED = List.of(
            MAIN, DATABASE, MESSAGES, STATS, CLASSES, SKILLS,
            DAMAGE, ITEMS, BOSSES, DUNGEONS, QUESTS, ECONOMY, SOCIAL, GUILDS, PETS, MOBS
    );

    private final Plugin plugin;
    private final Map<String, ConfigFile> files = new ConcurrentHashMap<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // Load every bundled file even if no subsystem asks for it.
        for (String name : BUNDLED) {
            get(name);
        }
    }

    /** The config file named {@code fileName}, loading it on first access. */
    public ConfigFile get(String fileName) {
        // ConcurrentHashMap runs this function atomically per key, so simultaneous first requests
        // for the same name share one loaded ConfigFile, and later calls return it without
        // reloading.
        return files.computeIfAbsent(fileName, name -> {
            ConfigFile file = new ConfigFile(plugin, name);
            file.load();
            return file;
        });
    }

    public ConfigFile main() {
        return get(MAIN);
    }

    @Override
    public void reload() {
        // Only entries already in the map are reloaded; names never requested stay unloaded.
        // Because the map keeps the same objects, callers holding a ConfigFile see its reloaded
        // state.
        files.values().forEach(ConfigFile::reload);
    }

    @Override
    public void stop() {
        // After this, ConfigFile objects already handed out are no longer tracked or reloaded by
        // this service.
        files.clear();
    }
}
