/*
 * Routes the bank subcommand. With no arguments it opens BankMenu; otherwise the first word picks
 * deposit, withdraw, balance, the top list or the admin set action, matched case-insensitively and
 * with short aliases. Balances and transfers go through BankService, wallet amounts come from
 * VaultHook, and money figures are formatted by VaultHook before MessageService fills them into
 * message keys. Deposit, withdraw, balance and the menu each need a player sender, while set needs
 * the admin permission and an online target. Tab completion offers the same actions and adds set
 * only for admins.
 */
package com.garvevel.command.sub;

import com.garvevel.command.SubCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.economy.BankAccount;
import com.garvevel.economy.BankService;
import com.garvevel.gui.menu.BankMenu;
import com.garvevel.hook.VaultHook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BankCommand extends SubCommand {

    /**
     * Checked on top of the command's own permission. A sender without it is refused set, and set
     * is left out of that sender's tab completion.
     */
    private static final String ADMIN_PERMISSION = "garvevel.command.bank.admin";

    private final BankService bank;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigService configs;

    public BankCommand(BankService bank, VaultHook economy, MessageService messages, ConfigService configs) {
        super("bank", "garvevel.command.bank", false, "savings");
        this.bank = bank;
        this.economy = economy;
        this.messages = messages;
        this.configs = configs;
    }

    @Override
    public void execute(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) {
            openMenu(sender);
            return;
        }
        // Locale.ROOT makes the lowercasing independent of the server locale, so an input such as
        // DEPOSIT matches even under locales with special casing rules for the letter I.
        switch (arguments[0].toLowerCase(Locale.ROOT)) {
            case "deposit", "d" -> move(sender, arguments, true);
            case "withdraw", "w" -> move(sender, arguments, false);
            case "balance", "bal" -> balance(sender);
            case "top", "baltop" -> top(sender);
            case "set" -> set(sender, arguments);
            default -> messages.send(sender, "commands.bank.usage");
        }
    }

    private void openMenu(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (!bank.isEnabled()) {
            messages.send(sender, "bank.no-economy");
            return;
        }
        new BankMenu(player, bank, economy, messages, configs).open();
    }

    /**
     * Serves both deposit and withdraw: the depositing flag picks the direction, the second
     * argument gives the amount, and BankService performs the transfer. This method sends no
     * confirmation of its own.
     */
    private void move(CommandSender sender, String[] arguments, boolean depositing) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        if (arguments.length < 2) {
            messages.send(sender, "commands.bank.usage");
            return;
        }
        double amount;
        // For deposit, all means as much as both the wallet and the free room in the bank allow.
        // For example, a wallet of 500, a capacity of 1000 and 800 already banked give min(500,
        // 200) = 200. For withdraw, all means the whole bank balance.
        if (arguments[1].equalsIgnoreCase("all")) {
            amount = depositing
                    ? Math.min(economy.balance(player),
                    bank.capacityOf(player.getUniqueId()) - bank.balanceOf(player.getUniqueId()))
                    : bank.balanceOf(player.getUniqueId());
        } else {
            try {
                amount = Double.parseDouble(arguments[1]);
            } catch (NumberFormatException exception) {
                messages.send(sender, "commands.invalid-number", Placeholders.of("input", arguments[1]));
                return;
            }
        }
        if (depositing) {
            bank.deposit(player, amount);
        } else {
            bank.withdraw(player, amount);
        }
    }

    private void balance(CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) {
            messages.send(sender, "commands.player-only");
            return;
        }
        // A player without an account is shown zero for the balance and both totals, while the
        // capacity is still asked of BankService.
        BankAccount account = bank.accountOf(player.getUniqueId()).orElse(null);
        messages.sendList(sender, "bank.summary", Placeholders.create()
                .with("wallet", economy.format(economy.balance(player)))
                .with("balance", economy.format(account == null ? 0D : account.balance()))
                .with("capacity", economy.format(bank.capacityOf(player.getUniqueId())))
                .with("deposited", economy.format(account == null ? 0D : account.totalDeposited()))
                .with("withdrawn", economy.format(account == null ? 0D : account.totalWithdrawn()))
                .build());
    }

    private void top(CommandSender sender) {
        // Up to 10 entries are requested. The callback gets name-to-balance entries and numbers
        // them from 1 in the order they arrive, and an empty board sends bank.no-records instead
        // of a header.
        bank.loadTop(10, board -> {
            if (board.isEmpty()) {
                messages.send(sender, "bank.no-records");
                return;
            }
            messages.send(sender, "bank.top-header");
            int rank = 1;
            for (Map.Entry<String, Double> entry : board) {
                messages.send(sender, "bank.top-line", Placeholders.create()
                        .with("rank", rank++)
                        .with("player", entry.getKey())
                        .with("balance", economy.format(entry.getValue()))
                        .build());
            }
        });
    }

    private void set(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            messages.send(sender, "commands.no-permission");
            return;
        }
        if (arguments.length < 3) {
            messages.send(sender, "commands.bank.usage");
            return;
        }
        // getPlayerExact only matches an online player by full name, so a target who is offline or
        // given by a partial name gets profile.unknown-player.
        Player target = Bukkit.getPlayerExact(arguments[1]);
        if (target == null) {
            messages.send(sender, "profile.unknown-player", Placeholders.of("player", arguments[1]));
            return;
        }
        double amount;
        try {
            // Negative input is clamped to zero, so an amount of -50 stores 0. Text that does not
            // parse is reported back through the input placeholder.
            amount = Math.max(0D, Double.parseDouble(arguments[2]));
        } catch (NumberFormatException exception) {
            messages.send(sender, "commands.invalid-number", Placeholders.of("input", arguments[2]));
            return;
        }
        bank.setBalance(target.getUniqueId(), amount);
        messages.send(sender, "commands.bank.set", Placeholders.create()
                .with("player", target.getName())
                .with("amount", economy.format(amount))
                .build());
    }

    @Override
    public List<String> complete(CommandSender sender, String[] arguments) {
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (arguments.length == 1) {
            // The list is mutable so that set can be appended for admins. Aliases such as d or bal
            // are never suggested.
            List<String> actions = new ArrayList<>(List.of("deposit", "withdraw", "balance", "top"));
            if (admin) {
                actions.add("set");
            }
            return filter(actions, arguments[0]);
        }
        String action = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            // For the second argument, an admin's set gets the names of online players, and
            // deposit or withdraw get preset amounts.
            if (admin && action.equals("set")) {
                List<String> names = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    names.add(player.getName());
                }
                return filter(names, arguments[1]);
            }
            // Any action starting with d or w gets amount suggestions, which covers both the full
            // names and the d and w aliases.
            if (action.startsWith("d") || action.startsWith("w")) {
                return filter(List.of("100", "1000", "10000", "all"), arguments[1]);
            }
        }
        return List.of();
    }
}
