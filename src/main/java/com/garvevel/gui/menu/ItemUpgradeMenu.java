/*
 * Shows a three-row forge screen for the item in the viewer's main hand. ItemService resolves the
 * held stack to an ItemInstance and then to its ItemDefinition. If that definition's category is
 * upgradable, the screen shows a copy of the item, a summary icon, an upgrade button and, for
 * items with rolled stats, a reforge button. UpgradeService supplies the chance, cost, level cap,
 * safety check and penalty text that fill the placeholders. Both buttons hand the viewer and
 * profile to UpgradeService and then call refresh().
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;
import com.garvevel.item.ItemDefinition;
import com.garvevel.item.ItemInstance;
import com.garvevel.item.ItemService;
import com.garvevel.item.UpgradeService;
import com.garvevel.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Anvil screen for upgrading and reforging the held item. */
public final class ItemUpgradeMenu extends Menu {

    /**
     * Passed unchanged to UpgradeService on upgrade and reforge clicks; nothing here reads it.
     */
    private final PlayerProfile profile;
    private final ItemService items;
    private final UpgradeService upgrades;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public ItemUpgradeMenu(Player viewer, PlayerProfile profile, ItemService items, UpgradeService upgrades,
                           MessageService messages, ConfigService configs) {
        super(viewer, 3);
        this.profile = profile;
        this.items = items;
        this.upgrades = upgrades;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.upgrade.title", "<dark_gray>Forge"));
    }

    @Override
    protected void build() {
        // Placed before the early return so the footer also appears on the "no item" screen.
        footer(messages, null);
        ItemStack held = viewer.getInventory().getItemInMainHand();
        // Stacks that ItemService cannot inspect give an empty Optional, mapped to null here.
        ItemInstance instance = items.inspect(held).orElse(null);
        // The definition lookup runs only when an instance exists; an instance whose definition id
        // no longer resolves also ends up null.
        ItemDefinition definition = instance == null
                ? null
                : items.byId(instance.definitionId()).orElse(null);
        // Any of the three failures puts a barrier at slot 13 and returns before any button is
        // placed, so no upgrade or reforge click exists on this screen.
        if (instance == null || definition == null || !definition.category().isUpgradable()) {
            set(13, MenuItem.display(ItemBuilder.of(Material.BARRIER)
                    .name(messages.parse(messagesConfig.getString(
                            "menus.upgrade.no-item", "<red>Hold an upgradable item")))
                    .lore(messages.parseAll(messagesConfig.getStringList("menus.upgrade.no-item-lore")))
                    .build()));
            return;
        }

        set(11, MenuItem.display(held.clone()));
        set(13, MenuItem.display(summaryIcon(definition, instance)));
        set(15, ItemBuilder.of(Material.ANVIL)
                .name(messages.parse(messagesConfig.getString("menus.upgrade.confirm", "<green>Upgrade")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.upgrade.confirm-lore"),
                        placeholders(definition, instance)))
                .build(), event -> {
            // The inspected instance is not passed on; UpgradeService receives only the viewer and
            // profile.
            upgrades.attempt(viewer, profile);
            refresh();
        });

        // The reforge button at slot 16 exists only for definitions with rolled stats; others
        // leave that slot empty.
        if (definition.hasRolledStats()) {
            set(16, ItemBuilder.of(Material.GRINDSTONE)
                    .name(messages.parse(messagesConfig.getString("menus.upgrade.reforge", "<yellow>Reforge")))
                    .lore(messages.parseAll(messagesConfig.getStringList("menus.upgrade.reforge-lore"),
                            placeholders(definition, instance)))
                    .build(), event -> {
                // Like the upgrade button, it passes only the viewer and profile, then calls
                // refresh().
                upgrades.reforge(viewer, profile);
                refresh();
            });
        }
    }

    /**
     * Builds a fresh resolver set on each call, so the confirm, reforge and summary lore each
     * recompute chance and cost. "reforge_cost" is twice the upgrade cost, e.g. 150 shows 300.
     * "max_level" and "maximum" carry the same value, and "next_level" is level + 1 with no clamp.
     */
    private TagResolver[] placeholders(ItemDefinition definition, ItemInstance instance) {
        return Placeholders.create()
                .withMarkup("item", definition.displayName())
                .with("level", instance.upgradeLevel())
                .with("next_level", instance.upgradeLevel() + 1)
                .with("max_level", upgrades.maximumLevel(instance))
                .with("chance", Numbers.percent(upgrades.chanceFor(definition, instance)))
                .with("cost", Numbers.format(upgrades.costFor(definition, instance)))
                .with("reforge_cost", Numbers.format(upgrades.costFor(definition, instance) * 2D))
                .with("bonus", Numbers.percent(items.upgradeStatBonusPerLevel()))
                .with("penalty", upgrades.penaltyDescription())
                .with("maximum", upgrades.maximumLevel(instance))
                .build();
    }

    /**
     * The lore is the configured summary lines, a blank line, then one safe or risky line chosen
     * by isSafeLevel for the current instance.
     */
    private ItemStack summaryIcon(ItemDefinition definition, ItemInstance instance) {
        TagResolver[] placeholders = placeholders(definition, instance);
        List<Component> lore = new ArrayList<>(messages.parseAll(
                messagesConfig.getStringList("menus.upgrade.summary-lore"), placeholders));
        lore.add(Component.empty());
        lore.add(messages.parse(upgrades.isSafeLevel(instance)
                        ? messagesConfig.getString("menus.upgrade.safe", "<green>Failure is harmless at this level.")
                        : messagesConfig.getString("menus.upgrade.risky", "<red>Failure carries a penalty."),
                placeholders));
        return ItemBuilder.of(Material.EXPERIENCE_BOTTLE)
                .name(messages.parse(messagesConfig.getString("menus.upgrade.summary", "<gold>Upgrade Details")))
                .lore(lore)
                .build();
    }
}
