/*
 * Lists the pets that PetService offers for sale in a paginated shop sized by "shop.rows" in
 * pets.yml. decorate() places a balance readout and a collection button that opens PetMenu. icon()
 * asks canPurchase for a verdict, which picks the status line, material and glow for each entry. A
 * click calls purchase, plays a sound from its Result and then calls refresh(). The verdict shown
 * on an icon and the purchase outcome come from two separate service calls.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.pet.PetDefinition;
import com.garvevel.pet.PetService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shop listing the pets that can be bought with the economy balance. */
public final class PetShopMenu extends PaginatedMenu {

    private final PetService pets;
    private final MessageService messages;
    /**
     * Kept so the collection button can construct a PetMenu with the same services.
     */
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    public PetShopMenu(Player viewer, PetService pets, MessageService messages, ConfigService configs) {
        super(viewer, configs.get("pets.yml").getInt("shop.rows", 6));
        this.pets = pets;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.pet-shop.title", "<dark_gray>Pet Shop"));
    }

    /**
     * Balance sits at size() - 5 and the collection button at size() - 4, e.g. slots 49 and 50 of
     * a 54-slot menu. The balance lore also shows the owned count against pets.maximumOwned().
     */
    @Override
    protected void decorate() {
        set(size() - 5, ItemBuilder.of(Material.GOLD_INGOT)
                .name(messages.parse(messagesConfig.getString(
                        "menus.pet-shop.balance.name", "<yellow>Your balance: <white><balance>"),
                        Placeholders.of("balance", pets.economy().format(pets.economy().balance(viewer)))))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.pet-shop.balance.lore"),
                        Placeholders.create()
                                .with("owned", pets.collectionOf(viewer.getUniqueId()).size())
                                .with("maximum", pets.maximumOwned()).build()))
                .build());
        set(size() - 4, ItemBuilder.of(Material.BONE)
                .name(messages.parse(messagesConfig.getString(
                        "menus.pet-shop.collection", "<aqua>Your collection")))
                .build(), event -> new PetMenu(viewer, pets, messages, configs).open());
    }

    @Override
    protected List<MenuItem> entries() {
        List<MenuItem> items = new ArrayList<>();
        for (PetDefinition definition : pets.forSale()) {
            items.add(MenuItem.clickable(icon(definition), event -> {
                // The displayed verdict is not rechecked here; purchase returns its own Result.
                // Clicking a grayed entry still calls purchase and plays the refusal sound unless
                // that call returns OK.
                PetService.Result result = pets.purchase(viewer, definition.id());
                viewer.playSound(viewer.getLocation(),
                        result == PetService.Result.OK ? Sound.ENTITY_PLAYER_LEVELUP : Sound.ENTITY_VILLAGER_NO,
                        0.8F, result == PetService.Result.OK ? 1.4F : 1.0F);
                refresh();
            }));
        }
        return items;
    }

    private ItemStack icon(PetDefinition definition) {
        // Computed each time an icon is built, so it reflects balance, level and collection size
        // at that moment.
        PetService.Result verdict = pets.canPurchase(viewer, definition);
        boolean buyable = verdict == PetService.Result.OK;
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("pet", definition.displayName())
                .withMarkup("rarity", definition.rarity().defaultColor() + definition.rarity().defaultName())
                .with("price", pets.economy().format(definition.price()))
                .with("level", definition.requiredLevel())
                .with("your_level", pets.levelOf(viewer))
                .with("maximum", definition.maximumLevel())
                .with("balance", pets.economy().format(pets.economy().balance(viewer)))
                .build();
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.pet-shop.entry-lore"), placeholders));
        lore.add(Component.empty());
        lore.add(messages.parse(messagesConfig.getString(statusKey(verdict), "<red>Unavailable"), placeholders));
        // Any verdict other than OK shows gray dye without glow, whatever the specific reason.
        return ItemBuilder.of(buyable ? definition.icon() : Material.GRAY_DYE)
                .name(messages.parse(messagesConfig.getString(
                        "menus.pet-shop.entry-name", "<pet> <dark_gray>· <yellow><price>"), placeholders))
                .lore(lore)
                .glow(buyable)
                .hideAttributes()
                .build();
    }

    /**
     * Maps each listed Result to its own status key, and any other value to the generic
     * "unavailable" key. When a key is missing from messages.yml, the caller falls back to
     * "<red>Unavailable".
     */
    private String statusKey(PetService.Result verdict) {
        return switch (verdict) {
            case OK -> "menus.pet-shop.status.available";
            case ALREADY_OWNED -> "menus.pet-shop.status.owned";
            case CANNOT_AFFORD -> "menus.pet-shop.status.cost";
            case LEVEL_TOO_LOW -> "menus.pet-shop.status.level";
            case COLLECTION_FULL -> "menus.pet-shop.status.full";
            case NO_PERMISSION -> "menus.pet-shop.status.permission";
            case NO_ECONOMY -> "menus.pet-shop.status.no-economy";
            default -> "menus.pet-shop.status.unavailable";
        };
    }
}
