/*
 * Saves each loaded profile through the profile service and tells the sender how many were handed
 * to it.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import org.bukkit.command.CommandSender;

/** Saves every loaded profile. */
public final class SaveCommand extends SubCommand {

    private final ProfileService profiles;
    private final MessageService messages;

    public SaveCommand(ProfileService profiles, MessageService messages) {
        super("save", "garvevel.command.save", false, "flush");
        this.profiles = profiles;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Counts each profile passed to save. No save result is checked, and with no loaded
        // profiles the done message still goes out with a count of 0.
        int saved = 0;
        for (PlayerProfile profile : profiles.loaded()) {
            profiles.save(profile, true);
            saved++;
        }
        messages.send(sender, "commands.save.done", Placeholders.of("count", saved));
    }
}
