/*
 * Opens the attribute menu for the sending player. It looks up the loaded profile through
 * ProfileService and, when one exists, builds an AttributeMenu from the player, the profile and
 * the message, stat and config services. When no profile is loaded, it sends profile.not-loaded
 * and opens nothing.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.gui.menu.AttributeMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.StatService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AttributesCommand extends SubCommand {

    private final ProfileService profiles;
    private final MessageService messages;
    private final StatService stats;
    private final ConfigService configs;

    public AttributesCommand(ProfileService profiles, MessageService messages,
                             StatService stats, ConfigService configs) {
        super("attributes", "garvevel.command.attributes", true, "attr", "points");
        this.profiles = profiles;
        this.messages = messages;
        this.stats = stats;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        // find returns an Optional, which is unwrapped to null here so that a profile not yet
        // loaded is handled by the check below instead of by an exception.
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        new AttributeMenu(player, profile, messages, stats, configs).open();
    }
}
