/*
 * Casts a skill by id for the sending player. After checking that there is an argument, a loaded
 * profile and a known skill id, it passes the player, the profile and the raw id to
 * SkillService.cast. This command sends no message of its own when the cast goes ahead. Completion
 * lists the ids of the profile's unlocked active skills, for the first argument only.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CastCommand extends SubCommand {

    private final ProfileService profiles;
    private final SkillService skills;
    private final MessageService messages;

    public CastCommand(ProfileService profiles, SkillService skills, MessageService messages) {
        super("cast", "garvevel.command.cast", true, "use");
        this.profiles = profiles;
        this.skills = skills;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        // Arguments are checked before the profile lookup, so a bare cast gets the usage message
        // even when no profile is loaded.
        if (arguments.length == 0) {
            messages.send(sender, "commands.cast.usage");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        // Only the id's existence is checked here. Unlike BindCommand, this command does not
        // itself test whether the skill is active or learned before handing off.
        if (skills.byId(arguments[0]).isEmpty()) {
            messages.send(sender, "skills.unknown", Placeholders.of("input", arguments[0]));
            return;
        }
        skills.cast(player, profile, arguments[0]);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Console senders, and any position past the first argument, get no suggestions. Passive
        // skills are left out, since only active unlocked ones are offered.
        Player player = asPlayer(sender);
        if (player == null || arguments.length != 1) {
            return List.of();
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            return List.of();
        }
        List<String> castable = new ArrayList<>();
        for (SkillDefinition definition : skills.unlocked(profile)) {
            if (definition.isActive()) {
                castable.add(definition.id());
            }
        }
        return filter(castable, arguments[0]);
    }
}
