package com.garvevel.social;

import com.garvevel.api.event.ExperienceGainEvent;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Guild lifecycle hooks: credits guild experience for kill experience gains and
 * shows the guild message of the day when members sign in.
 */
public final class GuildListener implements Listener, Service {

    /** Experience source id that is credited to the guild. */
    private static final String CREDITED_SOURCE = "kill";

    private final Plugin plugin;
    private final MessageService messages;
    private final GuildService guilds;

    public GuildListener(Plugin plugin, MessageService messages, GuildService guilds) {
        this.plugin = plugin;
        this.messages = messages;
        this.guilds = guilds;
    }

    /**
     * Handlers run only between start and stop, because stop unregisters every handler of this
     * listener.
     */
    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Credits the kill experience the owner just earned to their guild. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExperienceGain(ExperienceGainEvent event) {
        if (!CREDITED_SOURCE.equals(event.source()) || !guilds.isEnabled()) {
            return;
        }
        Player owner = Bukkit.getPlayer(event.profile().uniqueId());
        // The guild is credited through a Player, so gains for offline owners are dropped.
        if (owner == null || !owner.isOnline()) {
            return;
        }
        guilds.creditKill(owner, event.amount());
    }

    /** Greets guild members with the guild's message of the day. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Guild guild = guilds.guildOf(event.getPlayer().getUniqueId()).orElse(null);
        // A blank message of the day is treated as unset and sends nothing.
        if (guild == null || guild.motd().isBlank()) {
            return;
        }
        messages.send(event.getPlayer(), "guild.motd", Placeholders.of("motd", guild.motd()));
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
