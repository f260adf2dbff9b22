/*
 * Routes the first argument, matched case-insensitively and with aliases, to PartyService
 * operations for the sending player. Actions aimed at another player go through withTarget, which
 * turns the second argument into an online player and passes the sender and target to a service
 * method reference. With no arguments, or with info or list, the command prints the caller's
 * party: the leader, the size, the online members and the pending invites. Chat joins the rest of
 * the arguments into one message. Tab completion offers the action names, then online names for
 * invite, kick and promote.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.social.Party;
import com.garvevel.social.PartyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PartyCommand extends SubCommand {

    private final PartyService parties;
    private final MessageService messages;

    public PartyCommand(PartyService parties, MessageService messages) {
        super("party", "garvevel.command.party", true, "p", "group");
        this.parties = parties;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (arguments.length == 0) {
            info(player);
            return;
        }
        // Locale.ROOT keeps the lowercasing from depending on the server's default locale, where
        // some letters can lowercase to unexpected characters.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "create" -> parties.create(player);
            case "invite", "add" -> withTarget(player, arguments, parties::invite);
            case "accept", "join" -> accept(player);
            case "leave", "quit" -> parties.leave(player);
            case "kick", "remove" -> withTarget(player, arguments, parties::kick);
            case "promote", "leader" -> withTarget(player, arguments, parties::promote);
            case "disband" -> parties.disband(player);
            case "tp", "teleport", "summon" -> parties.teleport(player);
            case "chat", "c" -> chat(player, arguments);
            case "info", "list" -> info(player);
            default -> messages.send(sender, "commands.party.usage");
        }
    }

    /**
     * The service method gets the sender first and the resolved target second: for "invite Alex"
     * it is called as invite(sender, Alex). A missing name prints the usage text, and a name with
     * no online player prints the unknown-player message.
     */
    private void withTarget(Player player, String[] arguments, BiConsumer<Player, Player> action) {
        if (arguments.length < 2) {
            messages.send(player, "commands.party.usage");
            return;
        }
        Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            messages.send(player, "profile.unknown-player", Placeholders.of("player", arguments[1]));
            return;
        }
        action.accept(player, target);
    }

    /**
     * No party name is taken; the player joins whichever party invitingParty reports for their
     * UUID, or is told they have no invite.
     */
    private void accept(Player player) {
        parties.invitingParty(player.getUniqueId())
                .ifPresentOrElse(party -> parties.join(player, party), () -> messages.send(player, "party.no-invite"));
    }

    private void chat(Player player, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(player, "commands.party.usage");
            return;
        }
        // Every argument after the action is joined with single spaces, so "chat hello there"
        // sends "hello there".
        parties.chat(player, String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)));
    }

    private void info(Player player) {
        Party party = parties.partyOf(player.getUniqueId()).orElse(null);
        if (party == null) {
            messages.send(player, "party.not-in-party");
            return;
        }
        // The leader is looked up among online players only; an offline leader is shown as "?".
        Player leader = Bukkit.getPlayer(party.leader());
        messages.send(player, "party.info-header", Placeholders.create()
                .with("leader", leader == null ? "?" : leader.getName())
                .with("size", party.size())
                .with("maximum", parties.maximumSize())
                .build());
        // Only online members are listed, while the size placeholder comes from party.size(), so
        // the count can exceed the number of lines shown.
        for (Player member : party.onlineMembers()) {
            messages.send(player, party.isLeader(member.getUniqueId()) ? "party.info-leader" : "party.info-member",
                    Placeholders.create().with("player", member.getName()).build());
        }
        // Invitees who are not online are skipped rather than shown by UUID.
        for (UUID invited : party.pendingInvites()) {
            Player pending = Bukkit.getPlayer(invited);
            if (pending != null) messages.send(player, "party.info-invited", Placeholders.of("player", pending.getName()));
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Only the main name of each action is offered here; aliases such as "add" or "join" still
        // work when typed.
        if (arguments.length == 1) return filter(new ArrayList<>(List.of("create", "invite", "accept", "leave",
                "kick", "promote", "disband", "tp", "chat", "info")), arguments[0]);
        String action = arguments[0].toLowerCase(Locale.ROOT);
        // Name completion is matched on the main action names only, so "add" or "remove" as the
        // first argument gets no name suggestions.
        if (arguments.length == 2 && (action.equals("invite") || action.equals("kick") || action.equals("promote"))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return filter(names, arguments[1]);
        }
        return List.of();
    }
}
