/*
 * Shows a summary of a player's profile, covering level, experience, class, points, playtime and
 * core stats, either for the sender or for any named player. With no arguments it uses the
 * sender's already loaded profile. With a name it requires an extra permission, then resolves the
 * name to a UUID and loads the profile, both through asynchronous futures. Every message that
 * sends from those callbacks is wrapped in tasks.sync. Both paths end in print, which formats each
 * value and sends one list message.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Numbers;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ProfileCommand extends SubCommand {

    private final ProfileService profiles;
    private final MessageService messages;
    private final LevelService levels;
    private final TaskService tasks;

    public ProfileCommand(ProfileService profiles, MessageService messages, LevelService levels, TaskService tasks) {
        super("profile", "garvevel.command.profile", false, "who", "info");
        this.profiles = profiles;
        this.messages = messages;
        this.levels = levels;
        this.tasks = tasks;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) {
            Player self = asPlayer(sender);
            if (self == null) {
                messages.send(sender, "commands.player-only");
                return;
            }
            // Only a profile already held by ProfileService is used here; nothing is loaded for
            // the sender themselves.
            profiles.find(self).ifPresentOrElse(profile -> print(sender, profile), () -> messages.send(sender, "profile.not-loaded"));
            return;
        }
        // The permission is checked before any lookup, so senders without it start no asynchronous
        // work.
        if (!sender.hasPermission("garvevel.command.profile.others")) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        String target = arguments[0];
        // resolveName completes with an Optional UUID, and its callback may run off the main
        // thread, which is why each message below goes through tasks.sync.
        profiles.resolveName(target).thenAccept(uniqueId -> {
            if (uniqueId.isEmpty()) {
                tasks.sync(() -> messages.send(sender, "profile.unknown-player", Placeholders.of("player", target)));
                return;
            }
            // The offline load is chained after the name lookup; an empty profile is reported with
            // the same unknown-player message as an unresolved name.
            profiles.loadOffline(uniqueId.get()).thenAccept(profile -> tasks.sync(() -> {
                if (profile.isEmpty()) {
                    messages.send(sender, "profile.unknown-player", Placeholders.of("player", target));
                    return;
                }
                print(sender, profile.get());
            }));
        });
    }

    private void print(CommandSender sender, PlayerProfile profile) {
        // Large numbers are shortened with Numbers.compact, progress is given as a percentage,
        // playtime as a duration and stats as whole numbers; a profile with no class shows "None".
        var placeholders = Placeholders.create()
                .with("player", profile.name())
                .with("level", profile.level())
                .with("max_level", levels.maxLevel())
                .with("experience", Numbers.compact(profile.experience()))
                .with("required", Numbers.compact(levels.requiredFor(profile.level())))
                .with("progress", Numbers.percent(levels.progress(profile)))
                .with("class", profile.hasClass() ? profile.classId() : "None")
                .with("skill_points", profile.skillPoints())
                .with("attribute_points", profile.attributePoints())
                .with("playtime", Numbers.duration(profile.playtimeSeconds()))
                .with("health", Numbers.whole(profile.stats().get(Stat.MAX_HEALTH)))
                .with("mana", Numbers.whole(profile.stats().get(Stat.MAX_MANA)))
                .with("attack", Numbers.whole(profile.stats().get(Stat.ATTACK_DAMAGE)))
                .with("defense", Numbers.whole(profile.stats().get(Stat.DEFENSE)))
                .build();
        messages.sendList(sender, "profile.summary", placeholders);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Only online names are suggested, and only to senders allowed to view others, although
        // execute also looks up players who are offline.
        if (arguments.length == 1 && sender.hasPermission("garvevel.command.profile.others")) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return filter(names, arguments[0]);
        }
        return List.of();
    }
}
