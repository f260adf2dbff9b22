/*
 * Shows the viewer's pet collection in a paginated menu sized by "menu.rows" in pets.yml.
 * decorate() adds a header and, while any pet is active, a dismiss button near the bottom.
 * entries() first lists each owned pet whose definition still resolves as a clickable icon. It
 * then adds a locked, non-clickable icon for each defined pet the viewer does not own. Clicking an
 * owned pet releases it on shift-right; otherwise it dismisses or summons depending on whether
 * that pet is active. Every click path ends with refresh().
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
import com.garvevel.pet.PetInstance;
import com.garvevel.pet.PetService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Owned pets with summoning, dismissal and release; unowned pets are shown locked. */
public final class PetMenu extends PaginatedMenu {

    private final PetService pets;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public PetMenu(Player viewer, PetService pets, MessageService messages, ConfigService configs) {
        // Row count comes from pets.yml with 6 as the default, read before the fields are set
        // because super() must run first.
        super(viewer, configs.get("pets.yml").getInt("menu.rows", 6));
        this.pets = pets;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.pets.title", "<dark_gray>Pets"));
    }

    @Override
    protected void decorate() {
        header(messages, null, "Your companions");
        List<PetInstance> active = pets.activePets(viewer.getUniqueId());
        // The dismiss button is placed only when at least one pet is active.
        if (!active.isEmpty()) {
            // One active pet is labelled by its display name, several by a count, e.g. "3 pets".
            // The button sits at size() - 5, which is slot 49 of a 54-slot menu.
            String label = active.size() == 1 ? pets.displayNameOf(active.get(0)) : active.size() + " pets";
            set(size() - 5, ItemBuilder.of(Material.LEAD)
                    .name(messages.parse(messagesConfig.getString(
                            "menus.pets.dismiss-name", "<red>Dismiss <pet>"),
                            Placeholders.create().withMarkup("pet", label).with("count", active.size())
                                    .with("max_active", pets.maximumActive()).build()))
                    .lore(messages.parseAll(messagesConfig.getStringList("menus.pets.dismiss-lore"),
                            Placeholders.create().with("count", active.size())
                                    .with("max_active", pets.maximumActive()).build()))
                    .build(), event -> {
                // dismiss takes only the viewer, with no pet id.
                pets.dismiss(viewer);
                refresh();
            });
        }
    }

    @Override
    protected List<MenuItem> entries() {
        List<MenuItem> items = new ArrayList<>();
        // Fetched once and reused below to decide which definitions still need a locked icon.
        List<PetInstance> owned = pets.collectionOf(viewer.getUniqueId());
        for (PetInstance pet : owned) {
            // Owned pets whose definition id no longer resolves through byId are skipped and get
            // no icon at all.
            pets.byId(pet.definitionId()).ifPresent(definition -> items.add(
                    MenuItem.clickable(ownedIcon(pet, definition), event -> {
                        // Shift-right is checked first, so it releases the pet even while it is
                        // active. The break sound plays without looking at any result.
                        if (event.getClick() == ClickType.SHIFT_RIGHT) {
                            pets.release(viewer, pet.definitionId());
                            viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7F, 1.0F);
                        } else if (pet.isActive()) {
                            // An active pet's click goes to the same viewer-wide dismiss as the
                            // header button, not to a dismissal of this pet alone.
                            pets.dismiss(viewer);
                        } else {
                            // Summoning plays a cat sound at pitch 1.2 on OK, otherwise the
                            // villager refusal at 1.0.
                            PetService.Result result = pets.summon(viewer, pet.definitionId());
                            viewer.playSound(viewer.getLocation(),
                                    result == PetService.Result.OK ? Sound.ENTITY_CAT_AMBIENT : Sound.ENTITY_VILLAGER_NO,
                                    0.7F, result == PetService.Result.OK ? 1.2F : 1.0F);
                        }
                        refresh();
                    })));
        }

        for (PetDefinition definition : pets.all()) {
            // Ids are compared case-insensitively, so an owned "Wolf" hides the locked icon for a
            // definition with id "wolf".
            boolean isOwned = owned.stream().anyMatch(
                    pet -> pet.definitionId().equalsIgnoreCase(definition.id()));
            if (!isOwned) {
                items.add(MenuItem.display(lockedIcon(definition)));
            }
        }
        return items;
    }

    /**
     * "rarity" joins the rarity's colour markup and name as one markup string. "evolves" shows the
     * evolution level, or "-" when the pet cannot evolve.
     */
    private ItemStack ownedIcon(PetInstance pet, PetDefinition definition) {
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("pet", pets.displayNameOf(pet))
                .with("level", pet.level())
                .with("maximum", definition.maximumLevel())
                .with("progress", pets.progressOf(pet))
                .withMarkup("rarity", definition.rarity().defaultColor() + definition.rarity().defaultName())
                .with("evolves", definition.canEvolve() ? String.valueOf(definition.evolutionLevel()) : "-")
                .build();
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.pets.owned-lore"), placeholders));
        lore.add(Component.empty());
        // The status line and the glow both follow isActive, so an active pet is marked in both
        // places.
        lore.add(messages.parse(messagesConfig.getString(
                pet.isActive() ? "menus.pets.status.active" : "menus.pets.status.owned", "<gray>-"),
                placeholders));
        return ItemBuilder.of(definition.icon())
                .name(messages.parse(messagesConfig.getString(
                        "menus.pets.owned-name", "<pet> <dark_gray>(<white><level><dark_gray>)"), placeholders))
                .lore(lore)
                .glow(pet.isActive())
                .hideAttributes()
                .build();
    }

    /**
     * Without an instance only name, rarity and maximum level are available, so locked icons get
     * no level or progress placeholders and always use gray dye.
     */
    private ItemStack lockedIcon(PetDefinition definition) {
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("pet", definition.displayName())
                .withMarkup("rarity", definition.rarity().defaultColor() + definition.rarity().defaultName())
                .with("maximum", definition.maximumLevel())
                .build();
        List<Component> lore = new ArrayList<>(messages.parseAll(
                messagesConfig.getStringList("menus.pets.locked-lore"), placeholders));
        return ItemBuilder.of(Material.GRAY_DYE)
                .name(messages.parse(messagesConfig.getString(
                        "menus.pets.locked-name", "<dark_gray><pet>"), placeholders))
                .lore(lore)
                .build();
    }
}
