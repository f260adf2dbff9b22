/*
 * Parses the shop command. No argument or list prints the catalogue, open or a bare shop id opens
 * the menu, and buy or sell run a trade. Opening and trading pass the same checks: a player
 * sender, a known shop id and an ALLOWED result from canOpen. A trade then resolves the entry and
 * an optional amount before handing off to the shop service's buy or sell. Completion offers
 * actions together with shop ids first, then shop ids, then entry ids of a known shop.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.economy.ShopDefinition;
import com.garvevel.economy.ShopEntry;
import com.garvevel.economy.ShopService;
import com.garvevel.gui.menu.ShopMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens, and transacts with, configured shops.
 *
 * <pre>
 *   shop                          lists every registered shop
 *   shop &lt;id&gt;                      opens a shop's menu
 *   shop open &lt;id&gt;
 *   shop buy  &lt;id&gt; &lt;entry&gt; [amount]   buys an entry
 *   shop sell &lt;id&gt; &lt;entry&gt; [amount]   sells an entry
 * </pre>
 *
 * <p>A player who cannot open a shop cannot buy or sell from it either.</p>
 */
public final class ShopCommand extends SubCommand {

    private final ShopService shops;
    private final MessageService messages;
    private final ConfigService configs;

    public ShopCommand(ShopService shops, MessageService messages, ConfigService configs) {
        super("shop", "garvevel.command.shop", false, "shops", "store");
        this.shops = shops;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            list(sender);
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "open" -> open(sender, args);
            case "buy"  -> trade(sender, args, true);
            case "sell" -> trade(sender, args, false);
            case "list" -> list(sender);
            // The arguments are rebuilt as ["open", id] so that open finds the id at index 1. A
            // mistyped action word is therefore treated as a shop id and answered with
            // shop.unknown, not with usage.
            default     -> {
                // `shop <id>` opens the shop directly.
                open(sender, new String[]{"open", args[0]});
            }
        }
    }

    private void open(CommandSender sender, String[] args) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // args[1] is the shop id, so "shop open" alone gets the usage message.
        if (args.length < 2) {
            messages.send(sender, "commands.shop.usage");
            return;
        }

        ShopDefinition shop = shops.byId(args[1]).orElse(null);
        if (shop == null) {
            messages.send(sender, "shop.unknown", Placeholders.of("input", args[1]));
            return;
        }

        // Any result other than ALLOWED is turned into a message key by messageKeyFor, with the
        // required level available as a placeholder.
        ShopService.Access result = shops.canOpen(player, shop);
        if (result != ShopService.Access.ALLOWED) {
            messages.send(sender, shops.messageKeyFor(result), Placeholders.create()
                    .withMarkup("shop", shop.displayName())
                    .with("level", shop.requiredLevel())
                    .build());
            return;
        }

        new ShopMenu(player, shop, shops, messages, configs).open();
    }

    private void trade(CommandSender sender, String[] args, boolean buying) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // Needs the action, the shop id and the entry id. The amount in args[3] is optional.
        if (args.length < 3) {
            messages.send(sender, "commands.shop.usage");
            return;
        }

        ShopDefinition shop = shops.byId(args[1]).orElse(null);
        if (shop == null) {
            messages.send(sender, "shop.unknown", Placeholders.of("input", args[1]));
            return;
        }

        // The same access check as in open, so a shop the player cannot open also rejects buy and
        // sell with the same message.
        ShopService.Access result = shops.canOpen(player, shop);
        if (result != ShopService.Access.ALLOWED) {
            messages.send(sender, shops.messageKeyFor(result), Placeholders.create()
                    .withMarkup("shop", shop.displayName())
                    .with("level", shop.requiredLevel())
                    .build());
            return;
        }

        // Entry lookup returns null, not an Optional, when the shop has no entry with that id.
        ShopEntry entry = shop.entry(args[2]);
        if (entry == null) {
            messages.send(sender, "shop.unknown-entry", Placeholders.of("input", args[2]));
            return;
        }

        // Defaults to 1 when no amount is given. Math.max turns "0" or "-5" into 1. Text such as
        // "ten", or a number beyond int range such as "99999999999", throws NumberFormatException
        // and gets invalid-number.
        int amount = 1;
        if (args.length > 3) {
            try {
                amount = Math.max(1, Integer.parseInt(args[3]));
            } catch (NumberFormatException exception) {
                messages.send(sender, "commands.invalid-number", Placeholders.of("input", args[3]));
                return;
            }
        }

        // Feedback for a completed or failed trade is left to the shop service, and nothing more
        // is sent from here.
        if (buying) {
            shops.buy(player, shop, entry, amount);
        } else {
            shops.sell(player, shop, entry, amount);
        }
    }

    /**
     * Does not require a player, so the console can list shops too.
     */
    private void list(CommandSender sender) {
        List<ShopDefinition> available = shops.all();
        if (available.isEmpty()) {
            messages.send(sender, "shop.none-registered");
            return;
        }

        messages.send(sender, "shop.list-header", Placeholders.of("count", available.size()));
        for (ShopDefinition shop : available) {
            messages.send(sender, "shop.list-line", Placeholders.create()
                    .with("id", shop.normalisedId())
                    .withMarkup("shop", shop.displayName())
                    .with("entries", shop.entries().size())
                    .with("level", shop.requiredLevel())
                    .build());
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Shop ids are mixed in with the action words because a bare id opens that shop.
            List<String> options = new ArrayList<>(List.of("open", "buy", "sell", "list"));
            options.addAll(shops.ids());
            return filter(options, args[0]);
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (action.equals("open") || action.equals("buy") || action.equals("sell"))) {
            return filter(shops.ids(), args[1]);
        }
        if (args.length == 3 && (action.equals("buy") || action.equals("sell"))) {
            // Entry ids are only suggested when args[1] names a known shop; otherwise the list is
            // empty.
            ShopDefinition shop = shops.byId(args[1]).orElse(null);
            if (shop == null) {
                return List.of();
            }
            List<String> entries = new ArrayList<>();
            for (ShopEntry entry : shop.entries()) {
                entries.add(entry.id());
            }
            return filter(entries, args[2]);
        }
        return List.of();
    }
}
