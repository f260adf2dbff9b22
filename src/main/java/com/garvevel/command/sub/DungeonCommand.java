/*
 * Dispatches the dungeon subcommand. With no arguments it opens the dungeon browser menu for the
 * calling player. Otherwise the lowercased first argument selects an action, and several actions
 * accept a second spelling: join, dequeue, exit, status and leaderboard. Player actions resolve
 * the caller, then the dungeon id and an optional difficulty, and hand off to DungeonService or
 * DungeonQueueService. This class sends no success message for enter, queue, unqueue or leave.
 * Leaderboard output is produced inside a callback passed to loadLeaderboard, and only close
 * requires the admin permission.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.dungeon.DungeonDefinition;
import com.garvevel.dungeon.DungeonDifficulty;
import com.garvevel.dungeon.DungeonInstance;
import com.garvevel.dungeon.DungeonQueueService;
import com.garvevel.dungeon.DungeonRepository;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.gui.menu.DungeonSelectMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.social.PartyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code dungeon} — browse instances, enter them, and monitor runs.
 *
 * <ul>
 *   <li>{@code dungeon} — open the dungeon browser menu.</li>
 *   <li>{@code dungeon enter <id> [difficulty]} — start an instance (solo
 *       or for the caller's party).</li>
 *   <li>{@code dungeon queue <id> [difficulty]} / {@code dungeon unqueue} —
 *       join or leave the matchmaking queue.</li>
 *   <li>{@code dungeon leave} — voluntarily leave the current run.</li>
 *   <li>{@code dungeon info} — show the caller's current run status.</li>
 *   <li>{@code dungeon top <id> [difficulty]} — show the top 10 leaderboard
 *       for a dungeon.</li>
 *   <li>{@code dungeon list} — list all registered dungeons.</li>
 *   <li>{@code dungeon close} — admin: force-close all active runs.</li>
 * </ul>
 */
public final class DungeonCommand extends SubCommand {

    /**
     * Checked only by close and by complete when deciding whether to offer close.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.dungeon.admin";

    private final ProfileService profiles;
    private final DungeonService dungeons;
    private final DungeonQueueService queue;
    private final PartyService parties;
    private final MessageService messages;
    private final ConfigService configs;

    public DungeonCommand(ProfileService profiles, DungeonService dungeons,
                          DungeonQueueService queue, PartyService parties,
                          MessageService messages, ConfigService configs) {
        super("dungeon", "garvevel.command.dungeon", false, "dungeons", "dg");
        this.profiles = profiles;
        this.dungeons = dungeons;
        this.queue = queue;
        this.parties = parties;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            openBrowser(sender);
            return;
        }
        // Lowercasing with Locale.ROOT makes "ENTER" and "enter" equivalent regardless of server
        // locale. The alias cases share one handler.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "enter", "join" -> enter(sender, args);
            case "queue" -> queue(sender, args);
            case "unqueue", "dequeue" -> unqueue(sender);
            case "leave", "exit" -> leave(sender);
            case "info", "status" -> info(sender);
            case "top", "leaderboard" -> top(sender, args);
            case "list" -> list(sender);
            case "close" -> close(sender);
            default -> messages.send(sender, "commands.dungeon.usage");
        }
    }

    /**
     * The menu is built from the caller's profile. A console sender gets player-only and a player
     * without a loaded profile gets profile.not-loaded instead of a menu.
     */
    private void openBrowser(CommandSender sender) {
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
        new DungeonSelectMenu(player, profile, dungeons, parties, messages, configs).open();
    }

    /**
     * Unlike openBrowser, no profile lookup happens here. Only the caller, the definition, the
     * difficulty and the party group are passed on.
     */
    private void enter(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "commands.dungeon.usage");
            return;
        }
        // Dungeon ids are looked up exactly as typed. An unknown id is echoed back through the
        // input placeholder.
        DungeonDefinition definition = dungeons.byId(args[1]).orElse(null);
        if (definition == null) {
            messages.send(sender, "dungeon.unknown", Placeholders.of("input", args[1]));
            return;
        }
        // A missing third argument defaults to NORMAL, but a third argument that byId does not
        // recognise is an error rather than a fallback. For example, "dungeon enter crypt" uses
        // NORMAL, while "dungeon enter crypt foo" reports unknown-difficulty with input "foo".
        DungeonDifficulty difficulty = args.length > 2
                ? DungeonDifficulty.byId(args[2]).orElse(null)
                : DungeonDifficulty.NORMAL;
        if (difficulty == null) {
            messages.send(sender, "dungeon.unknown-difficulty", Placeholders.of("input", args[2]));
            return;
        }
        // parties.groupOf(player) is passed together with the caller, so begin receives both the
        // group and the player who started the run.
        dungeons.begin(definition, difficulty, parties.groupOf(player), player);
    }

    private void queue(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "commands.dungeon.usage");
            return;
        }
        DungeonDefinition definition = dungeons.byId(args[1]).orElse(null);
        if (definition == null) {
            messages.send(sender, "dungeon.unknown", Placeholders.of("input", args[1]));
            return;
        }
        // Same difficulty rule as enter: an absent argument means NORMAL and an unrecognised one
        // is an error.
        DungeonDifficulty difficulty = args.length > 2
                ? DungeonDifficulty.byId(args[2]).orElse(null)
                : DungeonDifficulty.NORMAL;
        if (difficulty == null) {
            messages.send(sender, "dungeon.unknown-difficulty", Placeholders.of("input", args[2]));
            return;
        }
        // Validation here covers only the id and difficulty. Whether the player may join is left
        // to queue.join, and this method reports nothing after it.
        queue.join(player, definition, difficulty);
    }

    private void unqueue(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // A false return from leave is reported as not-queued. A successful leave sends nothing
        // from here.
        if (!queue.leave(player)) {
            messages.send(sender, "dungeon.not-queued");
        }
    }

    private void leave(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // Membership is checked first, so a player outside a run gets not-in-run and
        // dungeons.leave is never called for them.
        if (dungeons.runOf(player.getUniqueId()).isEmpty()) {
            messages.send(sender, "dungeon.not-in-run");
            return;
        }
        dungeons.leave(player);
    }

    private void info(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // runOf is keyed by the player's UUID, and an empty result sends not-in-run instead of the
        // status block.
        DungeonInstance run = dungeons.runOf(player.getUniqueId()).orElse(null);
        if (run == null) {
            messages.send(sender, "dungeon.not-in-run");
            return;
        }
        // stage_number is 1-based, so stageIndex 0 shows as 1 out of stageCount. stage shows "-"
        // when currentStage is null. A negative remainingSeconds renders as "∞"; for example, -1
        // gives "∞" while 125 is passed through Numbers.duration. state is the enum name
        // lowercased.
        messages.sendList(sender, "dungeon.info", Placeholders.create()
                .withMarkup("dungeon", run.definition().displayName())
                .withMarkup("difficulty", run.difficulty().coloredName())
                .with("stage", run.currentStage() == null ? "-" : run.currentStage().name())
                .with("stage_number", run.stageIndex() + 1)
                .with("stage_count", run.definition().stageCount())
                .with("lives", run.livesRemaining())
                .with("elapsed", Numbers.duration(run.elapsedSeconds()))
                .with("remaining", run.remainingSeconds() < 0
                        ? "∞" : Numbers.duration(run.remainingSeconds()))
                .with("party", run.partySize())
                .with("state", run.state().name().toLowerCase(Locale.ROOT))
                .build());
    }

    /**
     * No player check, so console can view leaderboards.
     */
    private void top(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "commands.dungeon.usage");
            return;
        }
        DungeonDefinition definition = dungeons.byId(args[1]).orElse(null);
        if (definition == null) {
            messages.send(sender, "dungeon.unknown", Placeholders.of("input", args[1]));
            return;
        }
        // Unlike enter and queue, an unrecognised difficulty falls back to NORMAL instead of
        // producing an error. For example, "dungeon top crypt foo" shows the NORMAL board.
        DungeonDifficulty difficulty = args.length > 2
                ? DungeonDifficulty.byId(args[2]).orElse(DungeonDifficulty.NORMAL)
                : DungeonDifficulty.NORMAL;
        // Requests 10 entries. The lambda captures sender, definition and difficulty and sends all
        // output whenever loadLeaderboard invokes it, which may be after this method has returned.
        dungeons.loadLeaderboard(definition.id(), difficulty, 10, board -> {
            if (board.isEmpty()) {
                messages.send(sender, "dungeon.no-records",
                        Placeholders.create()
                                .withMarkup("dungeon", definition.displayName())
                                .withMarkup("difficulty", difficulty.coloredName())
                                .build());
                return;
            }
            messages.send(sender, "dungeon.top-header",
                    Placeholders.create()
                            .withMarkup("dungeon", definition.displayName())
                            .withMarkup("difficulty", difficulty.coloredName())
                            .build());
            // rank starts at 1 and rises in board order. bestMillis is cut to whole seconds by
            // long division, so 95999 ms becomes 95 seconds before formatting.
            int rank = 1;
            for (DungeonRepository.BoardEntry entry : board) {
                messages.send(sender, "dungeon.top-line",
                        Placeholders.create()
                                .with("rank", rank++)
                                .with("player", entry.name())
                                .with("time", Numbers.duration(entry.bestMillis() / 1000L))
                                .with("clears", entry.clears())
                                .build());
            }
        });
    }

    private void list(CommandSender sender) {
        // An empty registry gets a single none-registered message instead of a header showing
        // count 0.
        List<DungeonDefinition> all = dungeons.all();
        if (all.isEmpty()) {
            messages.send(sender, "dungeon.none-registered");
            return;
        }
        messages.send(sender, "dungeon.list-header", Placeholders.of("count", all.size()));
        for (DungeonDefinition definition : all) {
            // arenas is shown as free over total. For example, 2 free arenas out of 3 in the
            // definition render as "2/3".
            messages.send(sender, "dungeon.list-line", Placeholders.create()
                    .with("id", definition.id())
                    .withMarkup("dungeon", definition.displayName())
                    .with("level", definition.requiredLevel())
                    .with("stages", definition.stageCount())
                    .with("arenas", dungeons.freeArenas(definition) + "/"
                            + definition.arenas().size())
                    .build());
        }
    }

    private void close(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        // The value returned by closeAll is reported as the count. A result of 0 still sends the
        // closed message.
        int closed = dungeons.closeAll();
        messages.send(sender, "commands.dungeon.closed", Placeholders.of("count", closed));
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // The first word offers the primary spelling of each action, plus close for admins. The
        // second spellings are still accepted by execute but are not suggested.
        if (args.length == 1) {
            List<String> actions = new ArrayList<>(List.of(
                    "enter", "queue", "unqueue", "leave", "info", "top", "list"));
            if (sender.hasPermission(ADMIN_PERMISSION)) {
                actions.add("close");
            }
            return filter(actions, args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // The second word completes dungeon ids for enter, join, queue, top and leaderboard. Other
        // actions fall through to the checks below.
        if (args.length == 2 && (action.equals("enter") || action.equals("join")
                || action.equals("queue") || action.equals("top")
                || action.equals("leaderboard"))) {
            return filter(dungeons.ids(), args[1]);
        }

        // The third word is completed with the id of each DungeonDifficulty value, whatever the
        // first word was.
        if (args.length == 3) {
            List<String> tiers = new ArrayList<>();
            for (DungeonDifficulty difficulty : DungeonDifficulty.values()) {
                tiers.add(difficulty.id());
            }
            return filter(tiers, args[2]);
        }
        return List.of();
    }
}
