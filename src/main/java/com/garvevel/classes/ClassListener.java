package com.garvevel.classes;

import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.gui.menu.ClassSelectionMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.StatService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Puts classless players in front of the class picker. When
 * {@code classes.yml settings.require-class-on-join} is on, a player whose
 * profile loads without a class is shown the {@link ClassSelectionMenu}
 * shortly after joining.
 */
public final class ClassListener implements Listener, Service {

    /** A second's delay lets the join finish before an inventory opens. */
    private static final long PROMPT_DELAY_TICKS = 20L;

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final ClassService classes;
    private final StatService stats;

    public ClassListener(Plugin plugin, ConfigService configs, MessageService messages, TaskService tasks,
            ProfileService profiles, ClassService classes, StatService stats) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.classes = classes;
        this.stats = stats;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onProfileLoaded(ProfileLoadedEvent event) {
        PlayerProfile profile = event.profile();
        if (!classes.requiresClassOnJoin() || profile.hasClass()) {
            return;
        }
        tasks.later(() -> {
            // The player may have left, or picked a class by command, in the meantime.
            Player player = Bukkit.getPlayer(profile.uniqueId());
            if (player == null || !player.isOnline() || profile.hasClass()
                    || profiles.find(player).orElse(null) != profile) {
                return;
            }
            messages.send(player, "classes.select-prompt");
            new ClassSelectionMenu(player, profile, classes, messages, configs).open();
        }, PROMPT_DELAY_TICKS);
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
