package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.economy.ShopDefinition;
import com.garvevel.economy.ShopEntry;
import com.garvevel.economy.ShopService;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A {@link Menu} view over one configured {@link ShopDefinition}: the goods it sells, the player's
 * funds, and the buy/sell controls. The economy and shop application logic live in {@link ShopService};
 * this class only wires clicks to it and redraws.
 */
public final class ShopMenu extends Menu {

    private final ShopDefinition shop;
    private final ShopService shops;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public ShopMenu(Player viewer, ShopDefinition shop, ShopService shops, MessageService messages,
                    ConfigService configs) {
        super(viewer, shop.rows());
        this.shop = shop;
        this.shops = shops;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.shop.title", "<dark_gray><shop>"),
                Placeholders.create().withMarkup("shop", shop.displayName()).build());
    }

    @Override
    protected void build() {
        // Goods that declare a valid menu slot are placed there; the rest fill the free slots in order from the start.
        int fallbackSlot = 0;
        // The slots the goods declare and the balance's last slot are not free.
        Set<Integer> taken = new HashSet<>(List.of(size() - 1));
        for (ShopEntry entry : shop.entries()) {
            taken.add(entry.menuSlot());
        }
        for (ShopEntry entry : shop.entries()) {
            int slot = entry.menuSlot();
            // A negative or too-large menuSlot means no fixed place: the entry takes the next free
            // fallback slot, counting up from 0.
            if (slot < 0 || slot >= size()) {
                while (taken.contains(fallbackSlot)) {
                    fallbackSlot++;
                }
                slot = fallbackSlot++;
            }
            // Once the fallback counter reaches size(), the remaining entries are skipped.
            if (slot >= size()) {
                continue; // menu too small to show the rest
            }
            set(slot, icon(entry), event -> handle(entry, event.getClick()));
        }

        // Balance display pinned to the last slot.
        set(size() - 1, ItemBuilder.of(Material.GOLD_INGOT)
                .name(messages.parse(messagesConfig.getString("menus.shop.balance.name", "<yellow>Your balance: <white><balance>"),
                        Placeholders.of("balance", shops.economy().format(shops.economy().balance(viewer)))))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.shop.balance.lore")))
                .build());
    }

    /** Routes a click to the buy or sell branch of the shop application service. */
    private void handle(ShopEntry entry, ClickType click) {
        // Shift multiplies the trade amount; plain click buys/sells one.
        int quantity = click.isShiftClick() ? 8 : 1;
        // Left clicks buy, right clicks sell; shift-left buys 8.
        if (click.isRightClick()) {
            if (click.isShiftClick()) {
                // Shift-right sells the player's entire matching haul.
                int held = shops.countMatching(viewer, entry);
                // Sells whole bundles of entry.amount(), at least one: 130 held with amount 16
                // gives 8. A zero amount is treated as 1 so the division cannot divide by zero.
                quantity = Math.max(1, held / Math.max(1, entry.amount()));
            }
            shops.sell(viewer, shop, entry, quantity);
        } else {
            shops.buy(viewer, shop, entry, quantity);
        }
        // Redraws after every trade so balance, stock and held counts are read again.
        refresh();
    }

    /** Builds the preview icon for one entry, with live prices, stock and availability in the lore. */
    private ItemStack icon(ShopEntry entry) {
        // A negative stock means unlimited and renders as "∞"; exactly 0 adds the out-of-stock
        // line further down.
        int remaining = shops.stockOf(shop, entry);
        TagResolver[] placeholders = Placeholders.create()
                .with("item", entry.matchKey())
                .with("amount", entry.amount())
                .with("buy", shops.economy().format(shop.buyPriceOf(entry)))
                .with("sell", shops.economy().format(shop.sellPriceOf(entry)))
                .with("stock", remaining < 0 ? "∞" : String.valueOf(remaining))
                .with("held", shops.countMatching(viewer, entry))
                .with("level", entry.requiredLevel())
                .build();

        // Render the stack the entry produces, falling back to a barrier when it builds nothing.
        List<ItemStack> preview = shops.build(entry, 1);
        // Cloned so the amount and lore edits below go to a separate stack, not the one build()
        // returned.
        ItemStack base = preview.isEmpty() ? new ItemStack(Material.BARRIER) : preview.get(0).clone();
        // Clamped to 1..64: amount 0 shows 1, amount 100 shows 64.
        base.setAmount(Math.max(1, Math.min(64, entry.amount())));

        List<Component> lore = new ArrayList<>();
        ItemMeta existing = base.getItemMeta();
        // The built item's own lore stays on top, followed by a spacer only when it has any.
        if (existing != null && existing.lore() != null && !existing.lore().isEmpty()) {
            lore.addAll(existing.lore());
            lore.add(Component.empty());
        }
        lore.addAll(messages.parseAll(messagesConfig.getStringList(
                entry.canBuy() && entry.canSell() ? "menus.shop.entry-lore"
                        : entry.canBuy() ? "menus.shop.entry-lore-buy-only" : "menus.shop.entry-lore-sell-only"),
                placeholders));

        ShopService.Access access = shops.canUse(viewer, shop, entry);
        // The lock line takes priority: an entry the viewer may not use never also shows out of
        // stock.
        if (access != ShopService.Access.ALLOWED) {
            lore.add(Component.empty());
            lore.add(messages.parse(messagesConfig.getString("menus.shop.locked", "<red>✖ Unavailable to you"), placeholders));
        } else if (remaining == 0) {
            lore.add(Component.empty());
            lore.add(messages.parse(messagesConfig.getString("menus.shop.out-of-stock", "<red>✖ Out of stock"), placeholders));
        }

        // getItemMeta hands back a copy, so the lore only sticks once written back with
        // setItemMeta.
        ItemMeta meta = base.getItemMeta();
        if (meta != null) {
            meta.lore(lore);
            base.setItemMeta(meta);
        }
        return base;
    }
}
