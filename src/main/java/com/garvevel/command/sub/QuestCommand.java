/*
 * Routes the quest command's first argument to one handler per action. Each handler checks its
 * preconditions in order (a player sender or the admin permission, enough arguments, a known
 * quest) and replies with a message key on the first failure. Quest ids become definitions through
 * resolve, which sends its own error, so callers only return on null. Accepting, abandoning and
 * claiming are handed to the quest service, and this class only picks message keys and fills
 * placeholders. Tab completion offers the same primary action names, and shows give, reset and
 * player names only to holders of the admin permission.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.menu.QuestJournalMenu;
import com.garvevel.quest.QuestDefinition;
import com.garvevel.quest.QuestObjective;
import com.garvevel.quest.QuestProgress;
import com.garvevel.quest.QuestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Quest lifecycle management from the command line.
 *
 * <pre>
 *   quest                                 opens the quest journal
 *   quest accept &lt;id&gt;                     accepts a quest
 *   quest abandon &lt;id&gt;                    abandons a quest
 *   quest claim &lt;id&gt;                      claims a quest
 *   quest track &lt;id&gt;                      lists the quest's objectives
 *   quest list                            lists all registered quests
 *   quest give &lt;player&gt; &lt;id&gt;              (admin) accepts a quest for a player
 *   quest reset &lt;player&gt; &lt;id&gt;             (admin) resets a quest
 * </pre>
 */
public final class QuestCommand extends SubCommand {

    /**
     * Checked inside give, reset and complete, on top of the base node for the whole command.
     * Without it the admin actions reply with no-permission and are left out of completion.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.quest.admin";

    private final QuestService quests;
    private final MessageService messages;
    private final ConfigService configs;

    public QuestCommand(QuestService quests, MessageService messages, ConfigService configs) {
        super("quest", "garvevel.command.quest", false, "quests", "journal");
        this.quests = quests;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments the journal menu opens instead of the usage text.
        if (args.length == 0) {
            openJournal(sender);
            return;
        }

        // Locale.ROOT keeps lower-casing independent of the server's default locale, so input like
        // "INFO" still maps to "info". Each action has one alias (start, drop, turnin, info), and
        // any other word, typos included, falls through to the usage message.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accept", "start"   -> accept(sender, args);
            case "abandon", "drop"   -> abandon(sender, args);
            case "claim", "turnin"   -> claim(sender, args);
            case "track", "info"     -> track(sender, args);
            case "list"              -> list(sender);
            case "give"              -> give(sender, args);
            case "reset"             -> reset(sender, args);
            default                  -> messages.send(sender, "commands.quest.usage");
        }
    }

    private void openJournal(CommandSender sender) {
        // A null result from asPlayer ends the call with the player-only message, before any quest
        // lookup.
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        new QuestJournalMenu(player, quests, messages, configs).open();
    }

    private void accept(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        QuestDefinition quest = resolve(sender, args, 1);
        if (quest == null) {
            return;
        }

        // Only a result other than AVAILABLE sends a message here. The level placeholder is filled
        // so that the key chosen by messageKeyFor can show the required level.
        QuestService.Availability result = quests.accept(player, quest);
        if (result != QuestService.Availability.AVAILABLE) {
            messages.send(sender, quests.messageKeyFor(result), Placeholders.create()
                    .withMarkup("quest", quest.displayName())
                    .with("level", quest.requiredLevel())
                    .build());
        }
    }

    private void abandon(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        QuestDefinition quest = resolve(sender, args, 1);
        if (quest == null) {
            return;
        }
        // A false result from abandon is reported with the same not-active key that track uses.
        if (!quests.abandon(player, quest)) {
            messages.send(sender, "quest.not-active",
                    Placeholders.create().withMarkup("quest", quest.displayName()).build());
        }
    }

    private void claim(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        QuestDefinition quest = resolve(sender, args, 1);
        // Nothing is sent from this class whether the claim succeeds or not. An unknown or missing
        // id has already been reported by resolve.
        if (quest != null) {
            quests.claim(player, quest);
        }
    }

    private void track(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        QuestDefinition quest = resolve(sender, args, 1);
        if (quest == null) {
            return;
        }

        // Empty progress means the player has no record for this quest, and it is reported as not
        // active.
        QuestProgress progress = quests.progressOf(player.getUniqueId(), quest.id()).orElse(null);
        if (progress == null) {
            messages.send(sender, "quest.not-active",
                    Placeholders.create().withMarkup("quest", quest.displayName()).build());
            return;
        }

        // The status placeholder is the enum constant's name, lower-cased for display.
        messages.send(sender, "quest.track-header", Placeholders.create()
                .withMarkup("quest", quest.displayName())
                .with("status", progress.status().name().toLowerCase(Locale.ROOT))
                .build());

        // Each objective produces one line, using the done key once isSatisfied accepts the
        // current count. A blank description falls back to the objective type's id. The percent
        // comes from Numbers.percent applied to the objective's own fraction of the current count.
        for (QuestObjective objective : quest.objectives()) {
            int current = progress.progress(objective.index());
            messages.send(sender, objective.isSatisfied(current) ? "quest.track-done" : "quest.track-line",
                    Placeholders.create()
                            .with("objective", objective.description().isBlank()
                                    ? objective.type().id() : objective.description())
                            .with("progress", current)
                            .with("required", objective.amount())
                            .with("percent", Numbers.percent(objective.fraction(current)))
                            .build());
        }
    }

    private void list(CommandSender sender) {
        // Needs no player, so it also works from the console. An empty catalogue gets a single
        // none-registered message instead of a header with zero lines.
        List<QuestDefinition> catalogue = quests.all();
        if (catalogue.isEmpty()) {
            messages.send(sender, "quest.none-registered");
            return;
        }

        messages.send(sender, "quest.list-header", Placeholders.of("count", catalogue.size()));
        for (QuestDefinition quest : catalogue) {
            messages.send(sender, "quest.list-line", Placeholders.create()
                    .with("id", quest.id())
                    .withMarkup("quest", quest.displayName())
                    .with("type", quest.type().id())
                    .with("level", quest.requiredLevel())
                    .with("objectives", quest.objectiveCount())
                    .build());
        }
    }

    private void give(CommandSender sender, String[] args) {
        // Requires give, the player name and the quest id, so args[1] is the target and args[2] is
        // the quest.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "commands.quest.usage");
            return;
        }

        // getPlayerExact only finds an online player whose name matches in full, so an offline or
        // partly typed name gets unknown-player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", args[1]));
            return;
        }
        QuestDefinition quest = resolve(sender, args, 2);
        if (quest == null) {
            return;
        }

        // Uses the same accept path as the player-side accept, so the same availability rules
        // apply to the target. Any failure message goes to the sender, not to the target.
        QuestService.Availability result = quests.accept(target, quest);
        // Built once and shared by both outcome messages, so the failure keys can also use the
        // player placeholder.
        TagResolver[] placeholders = Placeholders.create()
                .with("player", target.getName())
                .withMarkup("quest", quest.displayName())
                .with("level", quest.requiredLevel())
                .build();

        if (result != QuestService.Availability.AVAILABLE) {
            messages.send(sender, quests.messageKeyFor(result), placeholders);
            return;
        }
        messages.send(sender, "commands.quest.given", placeholders);
    }

    private void reset(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "commands.quest.usage");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", args[1]));
            return;
        }
        QuestDefinition quest = resolve(sender, args, 2);
        if (quest == null) {
            return;
        }

        // Reset is carried out as an abandon, and its boolean result is ignored, so the reset
        // confirmation is sent even when the target had no progress on that quest.
        quests.abandon(target, quest);
        messages.send(sender, "commands.quest.reset", Placeholders.create()
                .with("player", target.getName())
                .withMarkup("quest", quest.displayName())
                .build());
    }

    /** Resolves {@code args[index]} to a quest, reporting an error when absent. */
    private QuestDefinition resolve(CommandSender sender, String[] args, int index) {
        // The index is where the quest id sits: 1 for the player actions and 2 for give and reset.
        // A missing argument sends usage, and an unknown id sends quest.unknown with the raw
        // input. Either way null comes back, and callers must return without sending a second
        // message.
        if (args.length <= index) {
            messages.send(sender, "commands.quest.usage");
            return null;
        }
        QuestDefinition quest = quests.byId(args[index]).orElse(null);
        if (quest == null) {
            messages.send(sender, "quest.unknown", Placeholders.of("input", args[index]));
        }
        return quest;
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Suggestions depend only on the argument position. At position 1 only the primary action
        // names are offered, never aliases like start or drop.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);

        if (args.length == 1) {
            List<String> actions = new ArrayList<>(List.of("accept", "abandon", "claim", "track", "list"));
            if (admin) {
                actions.add("give");
                actions.add("reset");
            }
            return filter(actions, args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            if (admin && (action.equals("give") || action.equals("reset"))) {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    names.add(online.getName());
                }
                return filter(names, args[1]);
            }
            // Fallback for position 2, so quest ids are also suggested after list, after an
            // unknown word, and after give or reset for senders without the admin permission.
            return filter(quests.ids(), args[1]);
        }
        // Position 3 only matters for the admin actions, where the quest id follows the player
        // name.
        if (args.length == 3 && admin && (action.equals("give") || action.equals("reset"))) {
            return filter(quests.ids(), args[2]);
        }
        return List.of();
    }
}
