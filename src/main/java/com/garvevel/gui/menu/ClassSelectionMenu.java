/*
 * Lists every class from ClassService.available as pages of clickable icons, with a header and a
 * progress book around them. Each entry works out the class's Requirement once when it is built,
 * and picks its status line and icon from that result. On click it either opens ClassInfoMenu,
 * refuses with a message, or calls ClassService.select and closes the inventory on success.
 * messages.yml supplies the texts and classes.yml the row count.
 */
package com.garvevel.gui.menu;

import com.garvevel.classes.ClassService;
import com.garvevel.classes.RPGClass;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Class chooser: a paginated grid of every available RPG class. */
public final class ClassSelectionMenu extends PaginatedMenu {

    private final PlayerProfile profile;
    private final ClassService classes;
    private final MessageService messages;
    /**
     * Kept so that ClassInfoMenu can be opened with the same services.
     */
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    public ClassSelectionMenu(Player viewer, PlayerProfile profile, ClassService classes,
                              MessageService messages, ConfigService configs) {
        super(viewer, configs.get("classes.yml").getInt("menu.rows", 6));
        this.profile = profile;
        this.classes = classes;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.classes.title", "<dark_gray>Choose Your Class"),
                Placeholders.of("player", viewer.getName()));
    }

    @Override
    protected void decorate() {
        // The progress book goes in slot size()-5 with no click handler; it shows level, current
        // class, unlocked count and remaining free changes.
        header(messages, profile, "Choose your path");

        // Small informational button in the footer.
        set(size() - 5, ItemBuilder.of(Material.BOOK)
                .name(messages.parse(messagesConfig.getString("menus.classes.info.name", "<yellow>Your Progress")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.classes.info.lore"),
                        Placeholders.create()
                                .with("level", profile.level())
                                .withMarkup("class", currentClassName())
                                .with("unlocked", profile.unlockedClasses().size())
                                .with("free_changes", classes.freeChangesRemaining(profile))
                                .build()))
                .build());
    }

    /**
     * Both the class display name and the configured none text are markup, which is why the caller
     * passes the result through withMarkup.
     */
    private String currentClassName() {
        return classes.classOf(profile)
                .map(RPGClass::displayName)
                .orElse(messagesConfig.getString("menus.classes.none", "<gray>None"));
    }

    @Override
    protected List<MenuItem> entries() {
        // One entry per available class, in the order that available returns them.
        List<RPGClass> available = classes.available();
        List<MenuItem> items = new ArrayList<>(available.size());
        for (var definition : available) {
            items.add(entry(definition));
        }
        return items;
    }

    private MenuItem entry(RPGClass definition) {
        // Requirement, active and selectable are fixed when the entry is built, and clicks act on
        // these values until the next refresh.
        ClassService.Requirement requirement = classes.check(profile, viewer, definition);
        // Ids are compared ignoring case, so "Mage" matches a stored "mage".
        boolean active = definition.id().equalsIgnoreCase(profile.classId());
        boolean selectable = requirement == ClassService.Requirement.MET;

        return MenuItem.clickable(icon(definition, requirement, active, selectable), event -> {
            if (event.getClick().isRightClick()) {
                // Right click always opens the detail view, even when locked.
                new ClassInfoMenu(viewer, profile, definition, classes, messages, configs).open();
                return;
            }
            // Left clicking the current class only sends a notice.
            if (active) {
                messages.send(viewer, "classes.already-active");
                return;
            }
            // A locked class gives a refusal sound and the message for the requirement found at
            // build time.
            if (!selectable) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
                sendRequirement(definition, requirement);
                return;
            }
            // select reports its own Requirement. If it fails despite the earlier check, its
            // reason is sent and the menu is refreshed.
            ClassService.Requirement result = classes.select(profile, viewer, definition);
            if (result != ClassService.Requirement.MET) {
                sendRequirement(definition, result);
                refresh();
                return;
            }
            viewer.closeInventory();
        });
    }

    private void sendRequirement(RPGClass definition, ClassService.Requirement requirement) {
        // ClassService chooses the message key for each Requirement, and the class, level and cost
        // fill its placeholders.
        String key = classes.messageKeyFor(requirement);
        messages.send(viewer, key, Placeholders.create()
                .withMarkup("class", definition.displayName())
                .with("level", definition.requiredLevel())
                .with("cost", classes.costFor(profile, definition))
                .build());
    }

    private ItemStack icon(RPGClass definition, ClassService.Requirement requirement,
                           boolean active, boolean selectable) {
        double cost = classes.costFor(profile, definition);
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("class", definition.displayName())
                .with("level", definition.requiredLevel())
                .with("required_level", definition.requiredLevel())
                .with("your_level", profile.level())
                .with("cost", cost)
                .with("resource", definition.primaryResource().defaultName())
                .with("playstyle", String.join(", ", definition.playstyle()))
                .build();

        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.classes.entry-lore"), placeholders));
        lore.add(Component.empty());

        // The active status wins first, then available, then the failing requirement.
        // CHANGES_DISABLED and any other value both use the locked key, and "<red>Locked" is the
        // fallback text for every key.
        String statusKey = active ? "menus.classes.status.active"
                : selectable ? "menus.classes.status.available" : switch (requirement) {
                    case LEVEL_TOO_LOW -> "menus.classes.status.level";
                    case NO_PERMISSION -> "menus.classes.status.permission";
                    case CANNOT_AFFORD -> "menus.classes.status.cost";
                    case CHANGES_DISABLED -> "menus.classes.status.locked";
                    default -> "menus.classes.status.locked";
                };
        lore.add(messages.parse(messagesConfig.getString(statusKey, "<red>Locked"), placeholders));
        lore.add(messages.parse(messagesConfig.getString("menus.classes.detail-hint", "<dark_gray>Right click for details"),
                placeholders));

        // A class that is neither selectable nor active shows the configured locked-icon material
        // instead of its own icon.
        Material icon = !selectable && !active
                ? Material.matchMaterial(messagesConfig.getString("menus.classes.locked-icon", "GRAY_DYE"))
                : definition.icon();
        // matchMaterial returns null for a name it does not recognise, so the class icon is used
        // instead.
        if (icon == null) icon = definition.icon();

        // The active class glows, and the class's model data is applied even when the locked icon
        // is shown.
        return ItemBuilder.of(icon)
                .name(messages.parse(messagesConfig.getString("menus.classes.entry-name", "<class>"), placeholders))
                .lore(lore)
                .modelData(definition.modelData())
                .glow(active)
                .hideAttributes()
                .build();
    }
}
