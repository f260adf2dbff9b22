/*
 * Handles the guild subcommand by switching on the first argument, lowercased, and sending each
 * action to a private handler. The handlers check argument counts, resolve an online player or a
 * member of the sender's guild, and then hand the work to GuildService. With no arguments the
 * sender's guild menu opens instead. Tab completion offers action names first, then names, upgrade
 * ids, guild names or rank ids depending on the chosen action. The command keeps no state of its
 * own beyond the four services injected at construction.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.menu.GuildMenu;
import com.garvevel.hook.VaultHook;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Guild management from the command line. */
public final class GuildCommand extends SubCommand {

    /**
     * Every guild lookup and change in this command goes through this service; nothing about
     * guilds is cached here.
     */
    private final GuildService guilds;
    /**
     * Used here only to format the bank balance in info, and passed on to the guild menu.
     */
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigService configs;

    public GuildCommand(
            GuildService guilds,
            VaultHook economy,
            MessageService messages,
            ConfigService configs) {
        super("guild", "garvevel.command.guild", true, "g", "clan");
        this.guilds = guilds;
        this.economy = economy;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);

        // A bare "/guild" opens the menu rather than printing usage.
        if (arguments.length == 0) {
            openMenu(player);
            return;
        }

        // Locale.ROOT keeps matching independent of the server's default locale, so "INFO" always
        // becomes "info". Several spellings share one handler, and any unknown action falls
        // through to the usage message.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(player, arguments);
            // Invite needs the target online, found by full name through getPlayerExact, while
            // kick and transfer below pick from the sender's guild members, online or not.
            case "invite" -> withOnline(player, arguments, guilds::invite);
            // Takes no further arguments; anything typed after "accept" or "join" is ignored.
            case "accept", "join" -> accept(player);
            // Leave and disband are passed straight to the service with no argument checks here.
            case "leave" -> guilds.leave(player);
            case "kick" -> withOffline(player, arguments, guilds::kick);
            case "rank", "setrank", "promote" -> rank(player, arguments);
            case "transfer" -> withOffline(player, arguments, guilds::transferLeadership);
            case "disband" -> guilds.disband(player);
            case "deposit" -> bank(player, arguments, true);
            case "withdraw" -> bank(player, arguments, false);
            case "motd" -> motd(player, arguments);
            case "upgrade" -> upgrade(player, arguments);
            case "chat", "c" -> chat(player, arguments);
            case "info" -> info(player, arguments);
            case "list" -> list(player);
            default -> messages.send(sender, "commands.guild.usage");
        }
    }

    private void openMenu(Player player) {
        // Returns early with a message when the player has no guild, so GuildMenu is only built
        // for an existing guild.
        Guild guild = guilds.guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            messages.send(player, "guild.not-in-guild");
            return;
        }
        new GuildMenu(player, guild, guilds, economy, messages, configs).open();
    }

    // ---- Actions ------------------------------------------------------------------------------

    private void create(Player player, String[] arguments) {
        // Needs at least one name word and a tag, so "create" plus two words is the minimum.
        if (arguments.length < 3) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        // `/guild create <name...> <tag>` — the tag is the final word, the name may have spaces.
        String tag = arguments[arguments.length - 1];
        // "/guild create Iron Wolves IW" gives arguments [create, Iron, Wolves, IW], so tag is
        // "IW" and name is "Iron Wolves".
        String name = String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length - 1));
        guilds.create(player, name, tag);
    }

    /**
     * Shared path for actions whose target must be online; the action runs only after the name
     * resolves, otherwise the sender gets usage or unknown-player.
     */
    private void withOnline(
            Player player, String[] arguments, BiConsumer<Player, Player> action) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            messages.send(
                    player, "profile.unknown-player", Placeholders.of("player", arguments[1]));
            return;
        }
        action.accept(player, target);
    }

    /**
     * Same shape as withOnline, but the target comes from the sender's guild roster; resolveMember
     * has already sent the error when it returns null, so this just stops.
     */
    private void withOffline(
            Player player,
            String[] arguments,
            BiConsumer<Player, OfflinePlayer> action) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        OfflinePlayer target = resolveMember(player, arguments[1]);
        if (target == null) {
            return;
        }
        action.accept(player, target);
    }

    /**
     * Scans the sender's guild member ids one by one and compares each stored name ignoring case.
     * A member whose offline name is null never matches, because equalsIgnoreCase(null) is false.
     * Both failure paths send their own message before returning null, which lets callers just
     * return.
     */
    private OfflinePlayer resolveMember(Player player, String name) {
        Guild guild = guilds.guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            messages.send(player, "guild.not-in-guild");
            return null;
        }
        for (UUID member : guild.memberIds()) {
            OfflinePlayer candidate = Bukkit.getOfflinePlayer(member);
            if (name.equalsIgnoreCase(candidate.getName())) {
                return candidate;
            }
        }
        messages.send(player, "guild.not-a-member", Placeholders.of("player", name));
        return null;
    }

    /**
     * Joins whichever guild the service reports as having invited this player, or tells them there
     * is no invite.
     */
    private void accept(Player player) {
        guilds.invitingGuild(player.getUniqueId())
                .ifPresentOrElse(
                        guild -> guilds.join(player, guild),
                        () -> messages.send(player, "guild.no-invite"));
    }

    /**
     * Expects a member name and then a rank id; the rank id is passed on exactly as typed.
     */
    private void rank(Player player, String[] arguments) {
        if (arguments.length < 3) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        // Only the sender's guild is searched, so a name outside it stops here with not-a-member.
        OfflinePlayer target = resolveMember(player, arguments[1]);
        if (target != null) {
            guilds.setRank(player, target, arguments[2]);
        }
    }

    /**
     * One handler for both bank directions; the flag picks depositBank or withdrawBank after the
     * amount parses.
     */
    private void bank(Player player, String[] arguments, boolean depositing) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        final double amount;
        try {
            // Anything Double.parseDouble accepts reaches the service unchanged, including
            // negatives and exponent forms such as "1e3".
            amount = Double.parseDouble(arguments[1]);
        } catch (NumberFormatException exception) {
            messages.send(
                    player, "commands.invalid-number", Placeholders.of("input", arguments[1]));
            return;
        }
        if (depositing) {
            guilds.depositBank(player, amount);
        } else {
            guilds.withdrawBank(player, amount);
        }
    }

    private void motd(Player player, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        // Every word after "motd" is joined with single spaces, so "/guild motd Raid at dusk" sets
        // "Raid at dusk".
        guilds.setMotd(player, String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)));
    }

    private void upgrade(Player player, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        guilds.purchaseUpgrade(player, arguments[1]);
    }

    private void chat(Player player, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(player, "commands.guild.usage");
            return;
        }
        // The message is rebuilt the same way, from every word after "chat" joined by spaces.
        guilds.chat(player, String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)));
    }

    private void info(Player player, String[] arguments) {
        // With a name, the rest of the line is joined and looked up by guild name, so multi-word
        // names work; without one, the sender's own guild is shown.
        Guild guild = arguments.length > 1
                ? guilds.byName(String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)))
                        .orElse(null)
                : guilds.guildOf(player.getUniqueId()).orElse(null);

        if (guild == null) {
            // The message key depends on whether a name was given. The input placeholder only
            // carries the first word, so an unknown "/guild info Iron Wolves" reports "Iron".
            messages.send(
                    player,
                    arguments.length > 1 ? "guild.unknown" : "guild.not-in-guild",
                    Placeholders.of("input", arguments.length > 1 ? arguments[1] : ""));
            return;
        }

        // The leader is looked up offline; a null name becomes "?" below.
        OfflinePlayer leader = Bukkit.getOfflinePlayer(guild.leader());
        messages.sendList(
                player,
                "guild.info",
                Placeholders.create()
                        .with("guild", guild.name())
                        .with("tag", guild.tag())
                        .with("leader", leader.getName() == null ? "?" : leader.getName())
                        .with("level", guild.level())
                        .with("progress", guilds.progressOf(guild))
                        .with("members", guild.size())
                        .with("slots", guilds.memberSlots(guild))
                        .with("bank", economy.format(guild.bank()))
                        .with("motd", guild.motd().isBlank() ? "-" : guild.motd())
                        .with(
                                "age",
                                Numbers.duration(
                                        (System.currentTimeMillis() - guild.createdAt()) / 1000L))
                        .build());
    }

    private void list(Player player) {
        List<Guild> all = guilds.all();
        if (all.isEmpty()) {
            messages.send(player, "guild.none-registered");
            return;
        }
        // Show the strongest guilds first.
        List<Guild> sorted = new ArrayList<>(all);
        // The arguments are swapped to sort by level from highest to lowest. List.sort is stable,
        // so guilds with equal levels keep the service's order.
        sorted.sort((first, second) -> Integer.compare(second.level(), first.level()));
        // The header shows the total number of guilds, but only the first ten follow. With 14
        // guilds the header says 14 and ten lines are listed.
        messages.send(player, "guild.list-header", Placeholders.of("count", sorted.size()));
        for (Guild guild : sorted.subList(0, Math.min(10, sorted.size()))) {
            messages.send(
                    player,
                    "guild.list-line",
                    Placeholders.create()
                            .with("guild", guild.name())
                            .with("tag", guild.tag())
                            .with("level", guild.level())
                            .with("members", guild.size())
                            .build());
        }
    }

    // ---- Completion ---------------------------------------------------------------------------

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Only primary action names are offered; aliases such as "join", "setrank" and "c" still
        // run but are not suggested.
        if (arguments.length == 1) {
            return filter(
                    new ArrayList<>(
                            List.of(
                                    "create", "invite", "accept", "leave", "kick", "rank",
                                    "transfer", "disband", "deposit", "withdraw", "motd",
                                    "upgrade", "chat", "info", "list")),
                    arguments[0]);
        }
        String action = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            switch (action) {
                case "invite" -> {
                    List<String> names = new ArrayList<>();
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        names.add(online.getName());
                    }
                    return filter(names, arguments[1]);
                }
                // These three actions take a guild member as their second argument, so they share
                // the member-name source.
                case "kick", "transfer", "rank" -> {
                    return filter(memberNames(sender), arguments[1]);
                }
                case "upgrade" -> {
                    List<String> ids = new ArrayList<>();
                    guilds.upgrades().forEach(upgrade -> ids.add(upgrade.id()));
                    return filter(ids, arguments[1]);
                }
                case "info" -> {
                    return filter(guilds.names(), arguments[1]);
                }
            }
            // Any other action, or an unknown one, gets no suggestions for its second word.
            return List.of();
        }
        // Only rank has a third argument to suggest. The rank id "leader" is left out because
        // leadership moves through the separate transfer action.
        if (arguments.length == 3 && action.equals("rank")) {
            List<String> ids = new ArrayList<>();
            guilds.ranks()
                    .forEach(
                            rank -> {
                                if (!rank.id().equals("leader")) {
                                    ids.add(rank.id());
                                }
                            });
            return filter(ids, arguments[2]);
        }
        return List.of();
    }

    /**
     * Empty for a console sender or a player with no guild. Members whose offline name is null are
     * skipped, so a suggestion is never null.
     */
    private List<String> memberNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        if (sender instanceof Player player) {
            guilds.guildOf(player.getUniqueId())
                    .ifPresent(
                            guild -> {
                                for (UUID member : guild.memberIds()) {
                                    String name = Bukkit.getOfflinePlayer(member).getName();
                                    if (name != null) {
                                        names.add(name);
                                    }
                                }
                            });
        }
        return names;
    }
}
