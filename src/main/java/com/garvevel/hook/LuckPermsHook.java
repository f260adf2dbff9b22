package com.garvevel.hook;

import com.garvevel.api.event.LevelUpEvent;
import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.progression.LevelService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Keeps a player's LuckPerms groups in step with their level: each group listed under
 * {@code luckperms.groups} in config.yml is given once the player reaches its level and taken
 * away below it. Applied on level-up and when the profile loads.
 *
 * <p>Without the LuckPerms plugin the hook logs one line and does nothing. Every LuckPerms type
 * is used only inside {@link Bridge}, which is first touched after that check, so the hook loads
 * on servers without LuckPerms.</p>
 */
public final class LuckPermsHook implements Service, Reloadable, Listener {

    private final Plugin plugin;
    private final ConfigService configs;
    private final LevelService levels;
    /** Group name to the level that grants it, in file order. */
    private volatile Map<String, Integer> groups = Map.of();
    private Bridge bridge;

    public LuckPermsHook(Plugin plugin, ConfigService configs, LevelService levels) {
        this.plugin = plugin;
        this.configs = configs;
        this.levels = levels;
    }

    @Override
    public void start() {
        if (!configs.main().getBoolean("luckperms.enabled", true)) {
            return;
        }
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            plugin.getLogger().info("LuckPerms not found; level groups are not synced.");
            return;
        }
        bridge = Bridge.connect(plugin);
        if (bridge == null) {
            plugin.getLogger().warning("LuckPerms is installed but offers no API; level groups are not synced.");
            return;
        }
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        Map<String, Integer> read = new LinkedHashMap<>();
        ConfigurationSection section = configs.main().section("luckperms.groups");
        for (String group : section.getKeys(false)) {
            int level = section.getInt(group, 0);
            if (level > levels.maxLevel()) {
                plugin.getLogger().warning("LuckPerms group " + group + " needs level " + level
                        + ", above the maximum level " + levels.maxLevel() + "; nobody will get it.");
            }
            read.put(group, level);
        }
        groups = Map.copyOf(read);
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
        bridge = null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLevelUp(LevelUpEvent event) {
        sync(event.profile().uniqueId(), event.newLevel());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onProfileLoaded(ProfileLoadedEvent event) {
        sync(event.profile().uniqueId(), event.profile().level());
    }

    private void sync(UUID playerId, int level) {
        Bridge connected = bridge;
        Map<String, Integer> wanted = groups;
        if (connected != null && !wanted.isEmpty()) {
            connected.apply(playerId, level, wanted);
        }
    }

    /** All LuckPerms calls. Loaded only once the LuckPerms plugin is known to be there. */
    private static final class Bridge {

        private final Plugin plugin;
        private final LuckPerms luckPerms;

        private Bridge(Plugin plugin, LuckPerms luckPerms) {
            this.plugin = plugin;
            this.luckPerms = luckPerms;
        }

        static Bridge connect(Plugin plugin) {
            RegisteredServiceProvider<LuckPerms> registration =
                    plugin.getServer().getServicesManager().getRegistration(LuckPerms.class);
            return registration == null ? null : new Bridge(plugin, registration.getProvider());
        }

        /** Adds each group the level reaches and removes the others; LuckPerms saves the user. */
        void apply(UUID playerId, int level, Map<String, Integer> groups) {
            luckPerms.getUserManager().modifyUser(playerId, (User user) -> {
                for (Map.Entry<String, Integer> entry : groups.entrySet()) {
                    Node node = luckPerms.getNodeBuilderRegistry().forInheritance()
                            .group(entry.getKey()).build();
                    if (level >= entry.getValue()) {
                        user.data().add(node);
                    } else {
                        user.data().remove(node);
                    }
                }
            }).exceptionally(failure -> {
                plugin.getLogger().log(Level.WARNING, "Could not update the LuckPerms groups of " + playerId, failure);
                return null;
            });
        }
    }
}
