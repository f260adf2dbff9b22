package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.item.EquipmentService;
import com.garvevel.item.ItemService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.StatService;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The accessory slots. Clicking a slot swaps the accessory on the cursor with
 * the one worn there.
 */
public final class EquipmentMenu extends Menu {

    /** Inventory positions of the accessory slots, in slot order. */
    private static final int[] SLOT_POSITIONS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31
    };

    private final PlayerProfile profile;
    private final EquipmentService equipment;
    private final ItemService items;
    private final StatService stats;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    /**
     * @param profile   the wearer
     * @param equipment the slot backend
     * @param items     identifies accessories on the way in
     * @param stats     re-aggregated when anything is worn or removed
     * @param messages  formatter
     * @param configs   for the language file
     */
    public EquipmentMenu(
            Player viewer,
            PlayerProfile profile,
            EquipmentService equipment,
            ItemService items,
            StatService stats,
            MessageService messages,
            ConfigService configs
    ) {
        super(viewer, 5);
        this.profile = profile;
        this.equipment = equipment;
        this.items = items;
        this.stats = stats;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    /** {@inheritDoc} */
    @Override
    protected Component title() {
        return messages.parse(
                messagesConfig.getString("menus.equipment.title", "<dark_gray>Accessories"),
                Placeholders.of("slots", equipment.slotCount())
        );
    }

    /** {@inheritDoc} */
    @Override
    protected void build() {
        footer(messages, null);

        // Only slots that exist in the service and have a position here are drawn. Slots beyond
        // the 18 positions get no icon.
        int slots = Math.min(equipment.slotCount(), SLOT_POSITIONS.length);
        for (int slot = 0; slot < slots; slot++) {
            // The lambda needs a final copy of the loop index.
            final int index = slot;
            set(SLOT_POSITIONS[slot], iconFor(index), event -> swap(index, event));
        }

        // How many of the accessory slots are filled.
        set(size() - 5, ItemBuilder.of(Material.NETHER_STAR)
                .name(messages.parse(messagesConfig.getString(
                        "menus.equipment.info.name", "<yellow>Accessory Slots")))
                .lore(messages.parseAll(
                        messagesConfig.getStringList("menus.equipment.info.lore"),
                        Placeholders.create()
                                .with("slots", equipment.slotCount())
                                .with("total", equipment.slotCount())
                                .with("filled", equipment.accessoriesOf(viewer.getUniqueId()).size())
                                .with("used", equipment.accessoriesOf(viewer.getUniqueId()).size())
                                .build()))
                .build());
    }

    /** Clicks in the player's own inventory go through, so an accessory can be put on the cursor. */
    @Override
    public boolean handlesPlayerInventory() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onPlayerInventoryClick(InventoryClickEvent event, int slot) {
        event.setCancelled(event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);
    }

    /**
     * Swaps the accessory on the cursor with the one worn in the slot and hands
     * the worn one back. Anything that is not an accessory is refused with the
     * reason.
     */
    private void swap(int slot, InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        // The worn accessory is read before the slot is overwritten so it can be handed back
        // afterwards.
        ItemStack worn = equipment.accessory(profile, slot);
        boolean holdingSomething = cursor != null && !cursor.getType().isAir();

        // A refused item leaves both the cursor and the slot unchanged.
        if (holdingSomething && !equipment.isAccessory(items, cursor)) {
            messages.send(viewer, "items.not-an-accessory");
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7F, 1.0F);
            return;
        }

        // Wear a single one, never the whole stack.
        ItemStack replacement = null;
        // With an empty cursor, replacement stays null, so the click only takes the worn accessory
        // off.
        if (holdingSomething) {
            replacement = cursor.clone();
            replacement.setAmount(1);
        }

        equipment.set(profile, slot, replacement);

        if (holdingSomething) {
            // Exactly one is taken from the cursor, e.g. a stack of 3 leaves 2. The last one
            // empties the cursor to null.
            cursor.setAmount(cursor.getAmount() - 1);
            event.getView().setCursor(cursor.getAmount() <= 0 ? null : cursor);
        }
        if (worn != null && !worn.getType().isAir()) {
            // addItem returns whatever did not fit, and that is dropped at the player's feet so
            // the old accessory is never lost.
            viewer.getInventory().addItem(worn).values()
                    .forEach(left -> viewer.getWorld()
                            .dropItemNaturally(viewer.getLocation(), left));
        }

        // Stats are recalculated after every change, both wearing and removing.
        stats.recalculate(profile);
        viewer.playSound(viewer.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, 0.7F, 1.2F);
        refresh();
    }

    /** The slot's current contents, or the empty placeholder. */
    private ItemStack iconFor(int slot) {
        ItemStack worn = equipment.accessory(profile, slot);
        if (worn != null && !worn.getType().isAir()) {
            // The menu gets a copy, so the icon is not the stored accessory stack itself.
            return worn.clone();
        }
        return ItemBuilder.of(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                .name(messages.parse(messagesConfig.getString(
                        "menus.equipment.empty-slot", "<dark_gray>Empty Accessory Slot")))
                .lore(List.of(messages.parse(messagesConfig.getString(
                        "menus.equipment.empty-hint",
                        "<gray>Hold an accessory and click here."))))
                .build();
    }
}
