/*
 * Routes the summon subcommand's first word to one of five actions: listing, recalling, opening
 * the summon menu, admin clearing, or admin spawning. Summons live in two separate pools,
 * MobService sessions and SummonManager records, so recall and clear remove from both and add the
 * two counts, and list shows both. A console sender gets server-wide totals from list and the
 * player-only message from the player-bound actions. Tab completion offers the same keywords and,
 * for admins, adds mob ids and online player names.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonRecord;
import com.garvevel.entity.SummonSession;
import com.garvevel.gui.menu.SummonMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code summon} subcommand — spawn, manage and recall skill summons. */
public final class SummonCommand extends SubCommand {

    /**
     * Spawn and clear both require this node, and complete uses it to decide whether to offer
     * admin suggestions.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.summon.admin";

    private final SummonManager summons;
    private final MobService mobs;
    private final MessageService messages;
    private final ConfigService configs;

    public SummonCommand(SummonManager summons, MobService mobs,
                         MessageService messages, ConfigService configs) {
        super("summon", "garvevel.command.summon", false, "summons");
        this.summons = summons;
        this.mobs = mobs;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        // With no arguments the command behaves the same as list.
        if (arguments.length == 0) {
            list(sender);
            return;
        }
        // Keywords are matched case-insensitively and take precedence. Any other first word, such
        // as a mob id or player name, falls through to spawn, so a mob or player named recall,
        // menu, gui, list or clear can't be used as the first token.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "recall" -> recall(sender);
            case "menu", "gui" -> menu(sender);
            case "list" -> list(sender);
            case "clear" -> clear(sender, arguments);
            default -> spawn(sender, arguments);
        }
    }

    private void recall(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // Both operands are always evaluated, so the player's MobService sessions and
        // SummonManager records are both removed. The sum chooses between the recalled and
        // none-active messages; e.g. 2 + 3 reports a count of 5.
        int removed = mobs.recallAll(player) + summons.despawnAll(player.getUniqueId());
        messages.send(sender, removed > 0 ? "summon.recalled" : "summon.none-active",
                Placeholders.of("count", removed));
    }

    /** {@code summon <mob> [count]} or {@code summon <player> <mob> [count]} (admin). */
    private void spawn(CommandSender sender, String[] arguments) {
        // Both spawn forms, including spawning on oneself, require the admin permission.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        Player target;
        int mobIndex;
        // The first token is tried as a mob id before it is tried as a player name, so a token
        // matching both makes the sender the target.
        if (mobs.byId(arguments[0]).isPresent()) {
            // First token is a mob id → spawn on the sender
            target = asPlayer(sender);
            mobIndex = 0;
        } else {
            target = Bukkit.getPlayerExact(arguments[0]);
            mobIndex = 1;
        }
        // A null target covers both a console using the mob-id form and a player name that isn't
        // online; both get the player-only message.
        if (target == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // E.g. "summon Steve" alone resolves the player, but mobIndex is 1 and the length is 1, so
        // the usage message is shown.
        if (arguments.length <= mobIndex) {
            messages.send(sender, "commands.summon.usage");
            return;
        }
        MobDefinition definition = mobs.byId(arguments[mobIndex]).orElse(null);
        if (definition == null) {
            messages.send(sender, "summon.unknown-mob", Placeholders.of("input", arguments[mobIndex]));
            return;
        }
        int count = 1;
        // The optional count follows the mob id. E.g. 50 becomes 20, and 0 or -3 become 1. Text,
        // or a number too large for an int, throws and is reported as invalid-number.
        if (arguments.length > mobIndex + 1) {
            try {
                // Clamped to 1..20
                count = Math.max(1, Math.min(20, Integer.parseInt(arguments[mobIndex + 1])));
            } catch (NumberFormatException ignored) {
                messages.send(sender, "commands.invalid-number", Placeholders.of("input", arguments[mobIndex + 1]));
                return;
            }
        }
        // count is reassigned inside the try, so this effectively final copy is what the lambda
        // captures; the message reports it next to the session's actual size.
        final int requested = count;
        // Mobs spawn at the target's current location. An empty Optional from summon sends the
        // failed message instead of the spawned one.
        mobs.summon(target, definition, target.getLocation(), count,
                        0.0D, 2.0D, "command", 1)
                .ifPresentOrElse(
                        session -> messages.send(sender, "commands.summon.spawned",
                                Placeholders.create()
                                        .withMarkup("mob", definition.displayName())
                                        .with("count", session.size())
                                        .with("requested", requested)
                                        .with("player", target.getName())
                                        .build()),
                        () -> messages.send(sender, "commands.summon.failed",
                                Placeholders.create().withMarkup("mob", definition.displayName()).build()));
    }

    private void menu(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // Each call builds a fresh SummonMenu with the same services and opens it for the player.
        new SummonMenu(player, summons, mobs, messages, configs).open();
    }

    private void list(CommandSender sender) {
        Player player = asPlayer(sender);
        // A sender that isn't a player has no owned summons to list, so it gets the server-wide
        // count of active records and sessions instead.
        if (player == null) {
            messages.send(sender, "summon.global-count", Placeholders.create()
                    .with("count", summons.totalActive())
                    .with("sessions", mobs.activeSessions())
                    .build());
            return;
        }
        List<SummonRecord> owned = summons.activeFor(player.getUniqueId());
        if (owned.isEmpty()) {
            messages.send(sender, "summon.none-active", Placeholders.of("count", 0));
            return;
        }
        // One timestamp is taken so that every line's remaining time is measured from the same
        // instant.
        long now = System.currentTimeMillis();
        messages.send(sender, "summon.list-header", Placeholders.of("count", owned.size()));
        for (SummonRecord record : owned) {
            // A negative remaining value is shown as ∞, otherwise as seconds, e.g. 42 becomes
            // "42s". A blank source skill is shown as "-".
            long remaining = record.remainingSeconds(now);
            messages.send(sender, "summon.list-line", Placeholders.create()
                    .with("type", record.type().id())
                    .with("skill", record.sourceSkill().isBlank() ? "-" : record.sourceSkill())
                    .with("behavior", record.behavior().id())
                    .with("remaining", remaining < 0 ? "∞" : remaining + "s")
                    .build());
        }
        // Sessions are listed after the records under the same header, whose count covers records
        // only. A player with sessions but no records hits the none-active return above and never
        // reaches this loop.
        for (SummonSession session : mobs.sessionsOf(player.getUniqueId())) {
            messages.send(sender, "summon.session-line", Placeholders.create()
                    .with("mob", session.mobId())
                    .with("count", session.size())
                    .with("remaining", session.remainingSeconds(now) < 0 ? "∞"
                            : session.remainingSeconds(now) + "s")
                    .build());
        }
    }

    private void clear(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        // A second argument names one online player whose summons are removed from both pools; an
        // unknown name stops with unknown-player.
        if (arguments.length > 1) {
            Player target = Bukkit.getPlayerExact(arguments[1]);
            if (target == null) {
                messages.send(sender, "profile.unknown-player", Placeholders.of("player", arguments[1]));
                return;
            }
            int removed = mobs.recallAll(target) + summons.despawnAll(target.getUniqueId());
            messages.send(sender, "commands.summon.cleared-player", Placeholders.create()
                    .with("count", removed)
                    .with("player", target.getName())
                    .build());
            return;
        }
        // Without a name, MobService sessions are recalled for each online player, then
        // despawnEverything clears the SummonManager records, and the reported count is the sum of
        // both.
        int removed = 0;
        for (Player online : Bukkit.getOnlinePlayers()) removed += mobs.recallAll(online);
        removed += summons.despawnEverything();
        messages.send(sender, "commands.summon.cleared", Placeholders.of("count", removed));
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Spawn and clear are admin-only, so their words are suggested only to admins.
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (arguments.length == 1) {
            // Everyone sees recall, menu and list; the gui alias works but is not suggested.
            List<String> options = new ArrayList<>(List.of("recall", "menu", "list"));
            if (admin) {
                options.add("clear");
                options.addAll(mobs.ids());
                for (Player online : Bukkit.getOnlinePlayers()) options.add(online.getName());
            }
            return filter(options, arguments[0]);
        }
        // After clear the second word is a player name. After any other first word, mob ids are
        // offered, which fits the player-name spawn form.
        if (arguments.length == 2 && admin) {
            if (arguments[0].equalsIgnoreCase("clear")) {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                return filter(names, arguments[1]);
            }
            return filter(mobs.ids(), arguments[1]);
        }
        // Deeper positions, and any second word typed by a non-admin, get no suggestions.
        return List.of();
    }
}
