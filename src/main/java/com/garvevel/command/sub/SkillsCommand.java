/*
 * Dispatches the skills command. Tree, list and reset need a player sender whose profile the
 * profile service has loaded. Give needs the admin permission, an online target with a loaded
 * profile, a known skill id and an integer level. Without an id, tree opening picks the tree for
 * the profile's class; with an id it looks the tree up directly. Level changes and point refunds
 * are computed by the skill service, and this class only formats replies.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.menu.SkillTreeMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.skill.tree.SkillTree;
import com.garvevel.skill.tree.SkillTreeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Skill tree browsing and skill learning.
 *
 * <pre>
 *   skills                         opens the skill tree for your class
 *   skills tree [treeId]           opens a specific tree
 *   skills list                    lists the skills you have learned
 *   skills reset                   resets your skills, refunding their points
 *   skills give &lt;player&gt; &lt;skill&gt; &lt;level&gt;  (admin) sets a skill level
 * </pre>
 */
public final class SkillsCommand extends SubCommand {

    /**
     * Checked by give and by completion, in addition to the base node for the whole command.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.skills.admin";

    private final ProfileService profiles;
    private final SkillService skills;
    private final SkillTreeService trees;
    private final MessageService messages;
    private final ConfigService configs;

    public SkillsCommand(ProfileService profiles,
                         SkillService skills,
                         SkillTreeService trees,
                         MessageService messages,
                         ConfigService configs) {
        super("skills", "garvevel.command.skills", false, "skill", "tree");
        this.profiles = profiles;
        this.skills = skills;
        this.trees = trees;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            openTree(sender, null);
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            // "tree" without an id behaves like the bare command and opens the class tree.
            case "tree"  -> openTree(sender, args.length > 1 ? args[1] : null);
            case "list"  -> list(sender);
            case "reset" -> reset(sender);
            case "give"  -> give(sender, args);
            default      -> messages.send(sender, "commands.skills.usage");
        }
    }

    private void openTree(CommandSender sender, String requestedTreeId) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }

        // A null id means the tree is looked up by the profile's class; otherwise the typed id is
        // used.
        Optional<SkillTree> tree = requestedTreeId == null
                ? trees.forClass(profile.classId())
                : trees.byId(requestedTreeId);

        if (tree.isEmpty()) {
            // When the class lookup fails there is no typed id, so the input placeholder gets an
            // empty string.
            messages.send(sender, "skills.no-tree", Placeholders.of("input",
                    requestedTreeId == null ? "" : requestedTreeId));
            return;
        }

        new SkillTreeMenu(player, profile, tree.get(), skills, trees,
                messages, configs).open();
    }

    private void list(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }

        // An empty result gets a single none-learned message instead of a header with zero lines.
        List<SkillDefinition> learned = skills.unlocked(profile);
        if (learned.isEmpty()) {
            messages.send(sender, "skills.none-learned");
            return;
        }

        messages.send(sender, "skills.list-header", Placeholders.of("count", learned.size()));
        for (SkillDefinition skill : learned) {
            // A negative slot means the skill is not in any slot and shows as "-". Otherwise the
            // zero-based slot is shown one-based, so slot 0 appears as "1".
            int slot = profile.slotOf(skill.id());
            messages.send(sender, "skills.list-line", Placeholders.create()
                    .withMarkup("skill", skill.displayName())
                    .with("id", skill.id())
                    .with("level", profile.skillLevel(skill.id()))
                    .with("max_level", skill.maxLevel())
                    .with("slot", slot < 0 ? "-" : String.valueOf(slot + 1))
                    .build());
        }
    }

    private void reset(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            messages.send(sender, "profile.not-loaded");
            return;
        }

        // resetSkills returns the number of refunded points, which is shown to the player.
        int refunded = skills.resetSkills(profile);
        messages.send(sender, "skills.reset", Placeholders.of("points", refunded));
    }

    private void give(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        // Requires give, the player name, the skill id and the level, so args[1] to args[3] are
        // all present below.
        if (args.length < 4) {
            messages.send(sender, "commands.skills.usage");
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

        SkillDefinition skill = skills.byId(args[2]).orElse(null);
        if (skill == null) {
            messages.send(sender, "skills.unknown", Placeholders.of("input", args[2]));
            return;
        }

        int level;
        try {
            // The parsed level is passed to setLevel without clamping, so negative or too-high
            // values reach the skill service as typed.
            level = Integer.parseInt(args[3]);
        } catch (NumberFormatException exception) {
            messages.send(sender, "commands.invalid-number", Placeholders.of("input", args[3]));
            return;
        }

        skills.setLevel(profile, skill, level);
        // The displayed level is clamped to the range 0 to maxLevel. With maxLevel 5, an input of
        // 9 shows as 5 and -2 shows as 0.
        TagResolver[] placeholders = Placeholders.create()
                .with("player", target.getName())
                .withMarkup("skill", skill.displayName())
                .with("level", Math.min(Math.max(0, level), skill.maxLevel()))
                .build();
        messages.send(sender, "commands.skills.given", placeholders);
        // The target gets its own message unless the admin changed their own skill, in which case
        // only the given message is sent.
        if (!sender.equals(target)) {
            messages.send(target, "commands.skills.received", placeholders);
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);

        if (args.length == 1) {
            List<String> actions = new ArrayList<>(List.of("tree", "list", "reset"));
            if (admin) {
                actions.add("give");
            }
            return filter(actions, args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // At position 2, any action other than tree, or give for an admin, falls through to the
        // checks below and ends with an empty list.
        if (args.length == 2) {
            if (action.equals("tree")) {
                return filter(trees.ids(), args[1]);
            }
            if (admin && action.equals("give")) {
                return filter(onlineNames(), args[1]);
            }
        }
        if (args.length == 3 && admin && action.equals("give")) {
            return filter(skills.ids(), args[2]);
        }
        if (args.length == 4 && admin && action.equals("give")) {
            // These are only hints; give accepts any integer.
            return filter(List.of("0", "1", "2", "3", "5"), args[3]);
        }
        return List.of();
    }

    /**
     * Collects the names of the players online at the moment of completion.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
