/*
 * Applies an experience change to an online player's loaded profile. The action, target and amount
 * are validated in that order. Give and set then go through LevelService.awardRaw, while take
 * writes the stored experience directly. After the change the sender gets a confirmation with the
 * new level and experience, and the target gets its own notice when it is a different sender.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code xp} — adjust player experience.
 *
 * <ul>
 *   <li>{@code xp give <player> <amount>} — award XP.</li>
 *   <li>{@code xp take <player> <amount>} — remove XP (floor at
 *       zero).</li>
 *   <li>{@code xp set <player> <amount>} — reset XP to zero, then award
 *       the amount.</li>
 * </ul>
 */
public final class ExperienceCommand extends SubCommand {

    /**
     * Used both to reject unknown actions in execute and as the completion candidates for the
     * first word.
     */
    private static final List<String> ACTIONS = List.of("give", "take", "set");

    private final ProfileService profiles;
    private final MessageService messages;
    private final LevelService levels;

    public ExperienceCommand(ProfileService profiles, MessageService messages, LevelService levels) {
        super("xp", "garvevel.command.experience", false, "experience", "exp");
        this.profiles = profiles;
        this.messages = messages;
        this.levels = levels;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The argument count is checked before the action, so an unknown action with too few
        // arguments still gets the usage message.
        if (args.length < 3) {
            messages.send(sender, "commands.xp.usage");
            return;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (!ACTIONS.contains(action)) {
            messages.send(sender, "commands.xp.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", args[1]));
            return;
        }
        PlayerProfile profile = profiles.find(target).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }

        double amount;
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3",
            // which parses to 1000.0.
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException exception) {
            messages.send(sender, "commands.invalid-number", Placeholders.of("input", args[2]));
            return;
        }
        // Zero is accepted. Negatives, NaN and infinities are rejected with the same message as
        // unparseable input.
        if (amount < 0 || !Double.isFinite(amount)) {
            messages.send(sender, "commands.invalid-number", Placeholders.of("input", args[2]));
            return;
        }

        switch (action) {
            case "give" -> levels.awardRaw(profile, amount);
            // take does not go through LevelService and only clamps at zero. For example, 30
            // experience minus 50 stores max(0, -20) = 0.
            case "take" -> profile.experience(Math.max(0, profile.experience() - amount));
            case "set" -> {
                // Zeroing first means "set 250" ends with whatever awardRaw produces from 250
                // starting at zero, not with 250 added to the old total.
                profile.experience(0D);
                levels.awardRaw(profile, amount);
            }
            // Cannot be reached after the ACTIONS check. It returns without sending any message.
            default -> {
                return;
            }
        }

        // level and experience are read after the change, so both messages show the resulting
        // values rather than the old ones.
        TagResolver[] placeholders = Placeholders.create()
                .with("player", target.getName())
                .with("amount", Numbers.format(amount))
                .with("action", action)
                .with("level", profile.level())
                .with("experience", Numbers.format(profile.experience()))
                .build();
        messages.send(sender, "commands.xp.applied", placeholders);
        if (!sender.equals(target)) {
            messages.send(target, "commands.xp.received", placeholders);
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Completion goes by position: actions for the first word, online player names for the
        // second, and sample amounts for the third.
        return switch (args.length) {
            case 1 -> filter(ACTIONS, args[0]);
            case 2 -> filter(onlineNames(), args[1]);
            // These are only hints; any finite non-negative number is accepted.
            case 3 -> filter(List.of("100", "1000", "10000"), args[2]);
            default -> List.of();
        };
    }

    /**
     * Builds a fresh list of online player names on every call for the target argument.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
