/*
 * Sets an online player's level from two arguments, a player name and a number, checking each part
 * in turn and stopping at the first failure with its own message. The checks run in a fixed order:
 * the argument count, then whether the player is online, whether their profile is loaded, whether
 * the number parses, and whether it lies within the allowed range. Only then does LevelService
 * apply the level, after which the sender and, if different, the target are told. Tab completion
 * offers online names for the first argument and sample levels for the second.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LevelCommand extends SubCommand {

    private final ProfileService profiles;
    private final MessageService messages;
    private final LevelService levels;

    public LevelCommand(ProfileService profiles, MessageService messages, LevelService levels) {
        super("level", "garvevel.command.level", false, "lvl", "setlevel");
        this.profiles = profiles;
        this.messages = messages;
        this.levels = levels;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(sender, "commands.level.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(arguments[0]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", arguments[0]));
            return;
        }
        // The player must be online and must also have a profile already loaded in ProfileService;
        // an empty result is reported as not loaded.
        PlayerProfile profile = profiles.find(target).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        int level;
        try {
            // Input that is not a whole number, such as "ten", or that falls outside the int range
            // throws and is reported as an invalid number.
            level = Integer.parseInt(arguments[1]);
        } catch (NumberFormatException exception) {
            messages.send(sender, "commands.invalid-number", Placeholders.of("input", arguments[1]));
            return;
        }
        // The range is inclusive at both ends: with a maximum of 50, "50" is accepted while "0"
        // and "51" are rejected.
        if (level < 1 || level > levels.maxLevel()) {
            messages.send(sender, "commands.level.out-of-range", Placeholders.of("max", levels.maxLevel()));
            return;
        }
        levels.setLevel(profile, level);
        // The same placeholder set is built once and used for both the sender's and the target's
        // message.
        var placeholders = Placeholders.create().with("player", target.getName()).with("level", level).build();
        messages.send(sender, "commands.level.applied", placeholders);
        // When a player sets their own level they get only the applied message, not the received
        // one as well.
        if (!sender.equals(target)) messages.send(target, "commands.level.received", placeholders);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        if (arguments.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return filter(names, arguments[0]);
        }
        if (arguments.length == 2) return filter(List.of("1", "10", "25", "50", String.valueOf(levels.maxLevel())), arguments[1]);
        return List.of();
    }
}
