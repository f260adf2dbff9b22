/*
 * Binds a learned, active skill to a hotbar slot in the sender's profile, or clears a slot. The
 * first argument is a skill id or clear. The optional second argument is a slot from 1 to 9, which
 * defaults to the held slot and is stored 0-based. Before profile.bind is called, the skill must
 * exist in SkillService, be active and have a profile level above zero, and each failed check
 * sends its own message. Completion offers clear plus the ids of unlocked active skills, then the
 * slot numbers 1 to 9.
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

public final class BindCommand extends SubCommand {

    private final ProfileService profiles;
    private final SkillService skills;
    private final MessageService messages;

    public BindCommand(ProfileService profiles, SkillService skills, MessageService messages) {
        super("bind", "garvevel.command.bind", true, "hotkey");
        this.profiles = profiles;
        this.skills = skills;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }
        if (arguments.length == 0) {
            messages.send(sender, "commands.bind.usage");
            return;
        }
        // User slots are 1-based and converted by parseSlot: 3 becomes 2, while 10 becomes 9 and
        // fails the 0 to 8 check. Non-numeric text becomes -1, and without a second argument the
        // held item slot is used as is.
        int slot = arguments.length > 1 ? parseSlot(arguments[1]) : player.getInventory().getHeldItemSlot();
        if (slot < 0 || slot > 8) {
            messages.send(sender, "commands.bind.bad-slot");
            return;
        }

        // The slot is validated before clear is recognised, so clear 12 is rejected as a bad slot
        // and nothing is cleared.
        if (arguments[0].equalsIgnoreCase("clear")) {
            // The old binding is read before null is bound so the reply can name what was removed.
            // An already empty slot gets its own message, with an empty skill placeholder.
            String existing = profile.boundSkill(slot);
            profile.bind(slot, null);
            messages.send(sender, existing == null ? "commands.bind.already-empty" : "skills.unbound",
                    Placeholders.create().withMarkup("skill", existing == null ? "" : nameOf(existing))
                            .with("slot", slot + 1).build());
            return;
        }

        SkillDefinition definition = skills.byId(arguments[0]).orElse(null);
        if (definition == null) {
            messages.send(sender, "skills.unknown", Placeholders.of("input", arguments[0]));
            return;
        }
        if (!definition.isActive()) {
            messages.send(sender, "skills.not-active",
                    Placeholders.create().withMarkup("skill", definition.displayName()).build());
            return;
        }
        // A level of zero or less counts as not learned. Only after the existence, active and
        // learned checks all pass is the slot bound.
        if (profile.skillLevel(definition.id()) <= 0) {
            messages.send(sender, "skills.not-learned",
                    Placeholders.create().withMarkup("skill", definition.displayName()).build());
            return;
        }
        profile.bind(slot, definition.id());
        messages.send(sender, "skills.bound", Placeholders.create()
                .withMarkup("skill", definition.displayName())
                .with("slot", slot + 1)
                .build());
    }

    /**
     * Falls back to the raw id when a bound skill no longer has a definition, so clearing such a
     * slot still names it.
     */
    private String nameOf(String skillId) {
        return skills.byId(skillId).map(SkillDefinition::displayName).orElse(skillId);
    }

    private int parseSlot(String input) {
        try {
            // Trims whitespace and shifts the number to 0-based. Any parse failure maps to -1,
            // which the caller's 0 to 8 range check rejects.
            return Integer.parseInt(input.trim()) - 1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (player == null) {
            return List.of();
        }
        if (arguments.length == 1) {
            PlayerProfile profile = profiles.find(player).orElse(null);
            List<String> options = new ArrayList<>();
            options.add("clear");
            if (profile != null) {
                for (SkillDefinition definition : skills.unlocked(profile)) {
                    if (definition.isActive()) {
                        options.add(definition.id());
                    }
                }
            }
            return filter(options, arguments[0]);
        }
        if (arguments.length == 2) {
            return filter(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9"), arguments[1]);
        }
        return List.of();
    }
}
