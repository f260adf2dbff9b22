/*
 * Shows the viewer's bank account summary, a row of deposit buttons and a row of withdraw buttons,
 * one button per entry of AMOUNTS. Each handler asks resolve for its amount at click time, passes
 * it to BankService, then refreshes so the summary and the button labels are rebuilt from the new
 * balances. Wallet figures come from VaultHook and account figures from BankService.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.economy.BankAccount;
import com.garvevel.economy.BankService;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;
import com.garvevel.hook.VaultHook;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Bank overview with deposit and withdraw buttons for a few amounts. */
public final class BankMenu extends Menu {

    /**
     * Index i of DEPOSIT_SLOTS, WITHDRAW_SLOTS and AMOUNTS describes one column, so the three
     * arrays must keep the same length.
     */
    private static final int[] DEPOSIT_SLOTS = {19, 20, 21, 22};
    private static final int[] WITHDRAW_SLOTS = {28, 29, 30, 31};
    /**
     * -1 marks the "everything" button; resolve treats any amount not above zero the same way.
     */
    private static final double[] AMOUNTS = {100, 1_000, 10_000, -1};

    private final BankService bank;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public BankMenu(Player viewer, BankService bank, VaultHook economy,
                    MessageService messages, ConfigService configs) {
        super(viewer, 5);
        this.bank = bank;
        this.economy = economy;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.bank.title", "<dark_gray>Bank"));
    }

    @Override
    protected void build() {
        footer(messages, null);
        set(4, MenuItem.display(summaryIcon()));

        // Each handler captures its own amount, and resolve runs inside the handler, so an
        // "everything" click uses the balances at click time, not those at build time.
        for (int i = 0; i < AMOUNTS.length; i++) {
            double amount = AMOUNTS[i];

            set(DEPOSIT_SLOTS[i], button(true, amount), event -> {
                bank.deposit(viewer, resolve(amount, true));
                refresh();
            });

            set(WITHDRAW_SLOTS[i], button(false, amount), event -> {
                bank.withdraw(viewer, resolve(amount, false));
                refresh();
            });
        }
    }

    /** @param fixed fixed amount, or negative to mean "everything possible" */
    private double resolve(double fixed, boolean deposit) {
        if (fixed > 0) return fixed;

        // Deposit-all takes the smaller of the wallet and the remaining capacity, floored at 0. A
        // wallet of 500 with capacity 1000 and balance 800 gives 200; a balance above capacity
        // makes room negative and gives 0.
        if (deposit) {
            double wallet = economy.balance(viewer);
            double room = bank.capacityOf(viewer.getUniqueId()) - bank.balanceOf(viewer.getUniqueId());
            return Math.max(0, Math.min(wallet, room));
        }
        // Withdraw-all asks for the whole bank balance.
        return bank.balanceOf(viewer.getUniqueId());
    }

    private ItemStack summaryIcon() {
        // A viewer without an account sees 0 for balance, deposited and withdrawn.
        BankAccount account = bank.accountOf(viewer.getUniqueId()).orElse(null);
        TagResolver[] placeholders = Placeholders.create()
                .with("balance", economy.format(account == null ? 0 : account.balance()))
                .with("wallet", economy.format(economy.balance(viewer)))
                .with("capacity", economy.format(bank.capacityOf(viewer.getUniqueId())))
                .with("deposited", economy.format(account == null ? 0 : account.totalDeposited()))
                .with("withdrawn", economy.format(account == null ? 0 : account.totalWithdrawn()))
                .build();

        return ItemBuilder.of(Material.GOLD_BLOCK)
                .name(messages.parse(messagesConfig.getString("menus.bank.summary.name", "<gold><bold>Your Account")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.bank.summary.lore"), placeholders))
                .build();
    }

    private ItemStack button(boolean deposit, double fixed) {
        // Fixed buttons show the formatted amount, while the everything button shows the
        // menus.bank.all text.
        String amountLabel = fixed > 0 ? economy.format(fixed)
                : messagesConfig.getString("menus.bank.all", "Everything");

        // resolved previews what a click would move right now, computed through the same resolve
        // the handler uses.
        TagResolver[] placeholders = Placeholders.create()
                .with("amount", amountLabel)
                .with("resolved", economy.format(resolve(fixed, deposit)))
                .build();

        // The dye colour, name key and lore key all switch on deposit, and so do the default
        // names.
        Material icon = deposit ? Material.LIME_DYE : Material.RED_DYE;
        String nameKey = deposit ? "menus.bank.deposit-name" : "menus.bank.withdraw-name";
        String loreKey = deposit ? "menus.bank.deposit-lore" : "menus.bank.withdraw-lore";

        return ItemBuilder.of(icon)
                .name(messages.parse(messagesConfig.getString(nameKey,
                        deposit ? "<green>Deposit <amount>" : "<red>Withdraw <amount>"), placeholders))
                .lore(messages.parseAll(messagesConfig.getStringList(loreKey), placeholders))
                .build();
    }
}
