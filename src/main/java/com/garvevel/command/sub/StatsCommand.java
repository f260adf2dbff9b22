/*
 * Opens the stats menu for the sending player. The menu is built only when ProfileService has a
 * profile for that player; otherwise the sender gets the not-loaded message.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.gui.menu.StatsMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code stats} subcommand — opens the player's stat sheet. */
public final class StatsCommand extends SubCommand {

    private final ProfileService profiles;
    private final MessageService messages;
    private final LevelService levels;
    private final ConfigService configs;

    public StatsCommand(ProfileService profiles, MessageService messages,
                        LevelService levels, ConfigService configs) {
        super("stats", "garvevel.command.stats", true, "stat", "sheet");
        this.profiles = profiles;
        this.messages = messages;
        this.levels = levels;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        // find returns an Optional, and an empty one becomes null here, so the check below stops
        // before a menu could be built without a profile.
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        // Each call builds a new StatsMenu from the player, the profile and the shared services,
        // then open() shows it.
        new StatsMenu(player, profile, messages, levels, configs).open();
    }
}
