/*
 * Turns the trade subcommand's first word into a TradeService call. The calls are accept, cancel
 * or deny, money or gold with an amount, or otherwise a trade request to a named online player.
 * This class sends only usage, unknown-player and invalid-number messages itself; everything else
 * is passed to TradeService. Tab completion offers the keywords and the names of other online
 * players.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.social.TradeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code trade <player|accept|cancel|money <amount>>} subcommand. */
public final class TradeCommand extends SubCommand {

    private final TradeService trades;
    private final MessageService messages;

    public TradeCommand(TradeService trades, MessageService messages) {
        super("trade", "garvevel.command.trade", true);
        this.trades = trades;
        this.messages = messages;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        Player player = asPlayer(sender);
        if (arguments.length == 0) {
            messages.send(sender, "commands.trade.usage");
            return;
        }
        // Any word that isn't a keyword is taken as a player name, so a player named accept,
        // cancel, deny, money or gold can't be requested this way.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "accept" -> trades.accept(player);
            case "cancel", "deny" -> trades.cancel(player);
            case "money", "gold" -> money(player, arguments);
            default -> request(player, arguments[0]);
        }
    }

    private void request(Player player, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        // getPlayerExact finds only online players by their full name, so offline or partial names
        // end here.
        if (target == null) {
            messages.send(player, "profile.unknown-player", Placeholders.of("player", targetName));
            return;
        }
        trades.request(player, target);
    }

    private void money(Player player, String[] arguments) {
        if (arguments.length < 2) {
            messages.send(player, "commands.trade.usage");
            return;
        }
        double amount;
        try {
            // Double.parseDouble also accepts forms such as 1e3 (1000.0) or a leading minus sign,
            // and the parsed value goes to offerMoney unchanged.
            amount = Double.parseDouble(arguments[1]);
        } catch (NumberFormatException exception) {
            messages.send(player, "commands.invalid-number", Placeholders.of("input", arguments[1]));
            return;
        }
        trades.offerMoney(player, amount);
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        // Only the first word is completed, so the amount after money gets no suggestions, and the
        // sender's own name is excluded from the player list.
        if (arguments.length != 1) return List.of();
        List<String> options = new ArrayList<>(List.of("accept", "cancel", "money"));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.equals(sender)) options.add(player.getName());
        }
        return filter(options, arguments[0]);
    }
}
