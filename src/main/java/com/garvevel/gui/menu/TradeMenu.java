/*
 * Draws one player's side of a two-player trade in a six-row inventory: the viewer's offer on the
 * left, the partner's on the right, a divider column between them and controls in the bottom row.
 * Each participant has their own TradeMenu over the same TradeSession, and every change goes
 * through TradeService before refresh redraws from the session. Clicks in the viewer's own
 * inventory add items to the offer, clicks on the viewer's offered items withdraw them, and the
 * partner's side is display-only. Closing the window while negotiating cancels the trade.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.Theme;
import com.garvevel.hook.VaultHook;
import com.garvevel.social.TradeService;
import com.garvevel.social.TradeSession;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Shared trade window. Each player sees their own offer on the left and the partner's offer on the
 * right, along with a confirmation button. Clicking an item in one's own inventory puts it on the
 * table.
 */
public final class TradeMenu extends Menu {

    // Rows 0..5, columns 0-3 hold the viewer's offer, columns 5-8 the partner's, column 4 divides.
    // The last entry is 46, beside the confirm button at 45.
    private static final int[] OWN_SLOTS = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30, 36, 37, 38, 39, 46};
    /**
     * Each entry mirrors OWN_SLOTS five columns to the right (0→5, 46→51), so both sides pair up
     * by index.
     */
    private static final int[] THEIR_SLOTS = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35, 41, 42, 43, 44, 51};
    private static final int DIVIDER_COLUMN = 4;

    /**
     * Shared with the partner's menu, and offers, confirmations and money are read from it on each
     * build.
     */
    private final TradeSession session;
    private final TradeService trades;
    private final VaultHook economy;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public TradeMenu(Player viewer, TradeSession session, TradeService trades, VaultHook economy,
                     MessageService messages, ConfigService configs) {
        // Six rows give 54 slots, which covers the buttons at 45, 49 and 53 in the bottom row.
        super(viewer, 6);
        this.session = session;
        this.trades = trades;
        this.economy = economy;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override protected boolean usesChrome() { return false; }

    /**
     * Returning true sends clicks in the viewer's own inventory to onPlayerInventoryClick.
     */
    @Override public boolean handlesPlayerInventory() { return true; }

    @Override protected Component title() {
        // The partner may not be online, in which case the title shows ? instead of a name.
        Player partner = Bukkit.getPlayer(session.partnerOf(viewer.getUniqueId()));
        return messages.parse(messagesConfig.getString("menus.trade.title", "<dark_gray>Trading with <player>"),
                Placeholders.of("player", partner == null ? "?" : partner.getName()));
    }

    @Override protected void build() {
        // The divider column.
        ItemStack divider = Theme.divider();
        // This fills 4, 13, 22, 31, 40 and 49, and the cancel button set afterwards replaces the
        // divider at 49.
        for (int r = 0; r < 6; r++) set(r * 9 + DIVIDER_COLUMN, divider);

        // Offers are drawn before the buttons, which take slots of their own.
        drawOffer(OWN_SLOTS, session.offerOf(viewer.getUniqueId()), true);
        // The partner's offer is found through partnerOf, so the same code works for whichever
        // player is the viewer.
        drawOffer(THEIR_SLOTS, session.offerOf(session.partnerOf(viewer.getUniqueId())), false);

        // Confirmation on the left, cancel in the middle, money readout on the right.
        set(45, confirmButton(), event -> {
            // Each click flips only the viewer's own confirmation.
            trades.setConfirmed(viewer, !session.isConfirmed(viewer.getUniqueId()));
            refresh();
        });

        set(49, ItemBuilder.of(Material.BARRIER)
                .name(messages.parse(messagesConfig.getString("menus.trade.cancel", "<red>Cancel trade")))
                .build(), event -> trades.cancel(viewer));

        set(53, MenuItem.display(moneyIcon()));
    }

    private void drawOffer(int[] slots, List<ItemStack> offer, boolean own) {
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            // Skips any slot past the inventory size; with six rows every listed slot fits.
            if (slot >= size()) continue;

            // Slots past the end of the offer show a pane, light gray on the viewer's side and
            // black on the partner's; offer entries beyond the 21 slots are not drawn.
            if (i >= offer.size()) {
                set(slot, ItemBuilder.of(own ? Material.LIGHT_GRAY_STAINED_GLASS_PANE
                        : Material.BLACK_STAINED_GLASS_PANE)
                        .name(messages.parse(messagesConfig.getString(own ? "menus.trade.empty-own"
                                : "menus.trade.empty-theirs", "<dark_gray>Empty")))
                        .build());
                continue;
            }

            // The stack is cloned, so the menu holds a copy rather than the ItemStack in the offer
            // list.
            ItemStack stack = offer.get(i).clone();
            if (own) {
                // i is copied to a final local for the lambda, and it is the position in the offer
                // list that withdrawOffer receives.
                final int index = i;
                set(slot, stack, event -> { trades.withdrawOffer(viewer, index); refresh(); });
            } else {
                set(slot, MenuItem.display(stack));
            }
        }
    }

    @Override public void onPlayerInventoryClick(InventoryClickEvent event, int slot) {
        // Clicks outside negotiation, and on empty or air slots, are ignored.
        if (!session.isNegotiating()) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // A single item by default; shift-clicking offers the whole stack.
        ItemStack offered = clicked.clone();
        // The clone keeps the clicked stack's amount unchanged; e.g. a left click on a stack of 32
        // offers 1, while a shift-click offers all 32.
        if (event.getClick() != ClickType.SHIFT_LEFT && event.getClick() != ClickType.SHIFT_RIGHT) {
            offered.setAmount(1);
        }
        trades.offer(viewer, offered);
        refresh();
    }

    private ItemStack confirmButton() {
        // Both states are read so the dye colour can follow the viewer's confirmation while the
        // lore shows both.
        boolean mine = session.isConfirmed(viewer.getUniqueId());
        boolean theirs = session.isConfirmed(session.partnerOf(viewer.getUniqueId()));

        Material surface = mine ? Material.LIME_DYE : Material.GRAY_DYE;
        TagResolver[] placeholders = Placeholders.create()
                .with("yours", mine ? "yes" : "no")
                .with("theirs", theirs ? "yes" : "no")
                .build();

        // The button glows only when both players have confirmed, and its name key changes to
        // menus.trade.confirmed once the viewer has confirmed.
        return ItemBuilder.of(surface)
                .name(messages.parse(messagesConfig.getString(mine ? "menus.trade.confirmed" : "menus.trade.confirm",
                        "<green>Confirm"), placeholders))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.trade.confirm-lore"), placeholders))
                .glow(mine && theirs)
                .build();
    }

    private ItemStack moneyIcon() {
        // Both amounts go through the economy hook's format, so they match its currency display.
        double yours = session.moneyOf(viewer.getUniqueId());
        double theirs = session.moneyOf(session.partnerOf(viewer.getUniqueId()));
        TagResolver[] placeholders = Placeholders.create()
                .with("yours", economy.format(yours))
                .with("theirs", economy.format(theirs))
                .build();
        return ItemBuilder.of(Material.GOLD_NUGGET)
                .name(messages.parse(messagesConfig.getString("menus.trade.money", "<yellow>Money on the table")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.trade.money-lore"), placeholders))
                .build();
    }

    @Override public void onClose(InventoryCloseEvent event) {
        // Closing the menu while still negotiating cancels the trade.
        if (session.isNegotiating()) trades.cancel(viewer);
    }
}
