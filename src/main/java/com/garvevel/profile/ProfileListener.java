package com.garvevel.profile;

import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.Service;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

/** Hands joins and quits to {@link ProfileService} and re-applies stats to a respawned player. */
public final class ProfileListener implements Listener, Service {

    private final Plugin plugin;
    private final ProfileService profiles;
    private final StatService stats;
    private final MessageService messages;

    public ProfileListener(Plugin plugin, ProfileService profiles, StatService stats, MessageService messages) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.stats = stats;
        this.messages = messages;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Loads the profile; a failed load is reported to the player, who stays without one. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        profiles.load(player, true).exceptionally(error -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    messages.send(player, "profile.load-failed");
                }
            });
            return null;
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        profiles.unload(event.getPlayer());
    }

    /** A respawned player gets the profile's maximum health again, and respawns at full health. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> profiles.find(player).ifPresent(profile -> {
            stats.recalculate(profile);
            player.setHealth(Math.max(1D, profile.stats().get(Stat.MAX_HEALTH)));
        }));
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
