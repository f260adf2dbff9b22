/*
 * Reloads the configuration and then every service in the container, recalculates stats for each
 * loaded profile, and reports the elapsed time to the sender. The three steps run in a fixed
 * order, and the timer covers all of them.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.ServiceContainer;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.StatService;

import java.util.Locale;

import org.bukkit.command.CommandSender;

/**
 * Reloads the configuration and all services, then recalculates the stats of
 * every loaded profile.
 */
public final class ReloadCommand extends SubCommand {

    private final ServiceContainer container;
    private final MessageService messages;
    private final ConfigService configs;
    private final ProfileService profiles;
    private final StatService stats;

    public ReloadCommand(ServiceContainer container,
                         ConfigService configs,
                         MessageService messages,
                         ProfileService profiles,
                         StatService stats) {
        super("reload", "garvevel.command.reload", false, "rl");
        this.container = container;
        this.configs = configs;
        this.messages = messages;
        this.profiles = profiles;
        this.stats = stats;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // nanoTime is used only to measure elapsed time, and the measurement starts before the
        // configuration reload.
        long started = System.nanoTime();

        // Runs before container.reloadAll and the stat loop, so both of those run after the
        // configuration has been reloaded.
        configs.reload();
        container.reloadAll();

        // Rebuild effective stats for every loaded profile so the new
        // configuration is reflected immediately.
        for (PlayerProfile profile : profiles.loaded()) {
            stats.recalculate(profile);
        }

        // Converts nanoseconds to milliseconds. For example, 12,345,678 ns becomes 12.345678 and
        // is formatted as "12.3". Locale.US keeps the decimal point a dot whatever the server's
        // default locale is.
        double millis = (System.nanoTime() - started) / 1_000_000D;
        messages.send(sender, "commands.reload.done",
                Placeholders.of("millis", String.format(Locale.US, "%.1f", millis)));
    }
}
