/*
 * Details one RPGClass for the viewer as display-only icons: an overview, stat bonuses at the
 * viewer's current level, allowed equipment and the starter kit. A back button reopens
 * ClassSelectionMenu. A confirm button is added only when ClassService.check returns MET at build
 * time, and its click selects the class through ClassService, which reports a Requirement again.
 * Text templates come from messages.yml, stat names from stats.yml and the row count from
 * classes.yml.
 */
package com.garvevel.gui.menu;

import com.garvevel.classes.ClassService;
import com.garvevel.classes.RPGClass;
import com.garvevel.classes.StarterItem;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Detailed view of a single class, showing its stats, equipment and kit. */
public final class ClassInfoMenu extends Menu {

    private final PlayerProfile profile;
    /**
     * The class on display; every icon and placeholder is built from it.
     */
    private final RPGClass definition;
    private final ClassService classes;
    private final MessageService messages;
    /**
     * The whole service is kept, not just messages.yml, because statName reads stats.yml and the
     * back button hands the service on to ClassSelectionMenu.
     */
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    public ClassInfoMenu(Player viewer, PlayerProfile profile, RPGClass definition,
                         ClassService classes, MessageService messages, ConfigService configs) {
        super(viewer, configs.get("classes.yml").getInt("info-menu.rows", 5));
        this.profile = profile;
        this.definition = definition;
        this.classes = classes;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.class-info.title", "<dark_gray><class>"),
                Placeholders.create().withMarkup("class", definition.displayName()).build());
    }

    @Override
    protected void build() {
        set(4, MenuItem.display(overviewIcon()));
        set(19, MenuItem.display(bonusIcon()));
        set(21, MenuItem.display(equipmentIcon()));
        set(23, MenuItem.display(kitIcon()));

        set(size() - 5, ItemBuilder.of(Material.ARROW)
                .name(messages.parse(messagesConfig.getString("menus.class-info.back", "<yellow>Back"))).build(), event ->
                new ClassSelectionMenu(viewer, profile, classes, messages, configs).open());

        // The confirm button is placed only when the requirement is met at build time, so a class
        // the viewer cannot take offers no choose option.
        var requirement = classes.check(profile, viewer, definition);
        if (requirement == ClassService.Requirement.MET) {
            set(size() - 4, ItemBuilder.of(Material.LIME_DYE)
                    .name(messages.parse(messagesConfig.getString("menus.class-info.confirm", "<green>Choose this class"))).build(),
                    event -> {
                        // select reports its own Requirement, so the click does not rely on the
                        // build-time check. On MET the inventory closes; otherwise the menu stays
                        // open and is refreshed.
                        if (classes.select(profile, viewer, definition) == ClassService.Requirement.MET) {
                            viewer.closeInventory();
                        } else {
                            refresh();
                        }
                    });
        }
    }

    private ItemStack overviewIcon() {
        // Some keys repeat a value (level equals required_level, tree is the class id), so
        // templates can use either; description is joined and stripped of tags for inline use.
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("class", definition.displayName())
                .with("required_level", definition.requiredLevel())
                .with("cost", Numbers.format(classes.costFor(profile, definition)))
                .with("resource", definition.primaryResource().defaultName())
                .with("playstyle", String.join(", ", definition.playstyle()))
                .with("description", String.join(" ", definition.description()).replaceAll("<[^>]*>", "").trim())
                .with("level", definition.requiredLevel())
                .with("tree", definition.id())
                .build();

        // The lore is the raw description lines, then a blank line, then the overview-lore
        // template.
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.class-info.overview-lore"), placeholders));

        // The name is the class's display markup parsed directly, not a configurable template.
        return ItemBuilder.of(definition.icon())
                .name(messages.parse("<class>", placeholders))
                .lore(lore)
                .modelData(definition.modelData())
                .hideAttributes()
                .build();
    }

    private ItemStack bonusIcon() {
        // Formulas are evaluated against the variables ClassService builds from this profile, so
        // the numbers shown depend on the viewer, as the footer line states.
        Map<String, Double> variables = classes.variablesFor(profile);
        List<Component> lore = new ArrayList<>();

        definition.statBonuses().forEach((stat, formula) -> {
            // A formula that comes out as 0, including the default of 0 from evaluateOrDefault,
            // adds no line.
            double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0);
            if (value != 0) lore.add(line(stat, formatBonus(stat, value)));
        });

        // Multipliers always print as a percent, with a '+' for non-negative values, whatever the
        // stat's display type.
        definition.statMultipliers().forEach((stat, formula) -> {
            double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0);
            if (value != 0) {
                lore.add(line(stat, (value >= 0 ? "+" : "") + Numbers.percent(value)));
            }
        });

        // When no bonus or multiplier is non-zero, a single "no bonuses" line takes the place of
        // the list, so text always comes before the blank line and the footer.
        if (lore.isEmpty()) {
            lore.add(messages.parse(messagesConfig.getString("menus.class-info.no-bonuses", "<gray>No stat bonuses.")));
        }
        lore.add(Component.empty());
        lore.add(messages.parse(messagesConfig.getString("menus.class-info.bonus-footer", "<dark_gray>Shown at your current level."),
                Placeholders.of("level", profile.level())));

        return ItemBuilder.of(Material.NETHER_STAR)
                .name(messages.parse(messagesConfig.getString("menus.class-info.bonuses", "<gold>Class Bonuses")))
                .lore(lore).hideAttributes().build();
    }

    /**
     * Each stat line uses the configurable bonus-line template, filled with the stat's configured
     * name and the preformatted value.
     */
    private Component line(Stat stat, String value) {
        return messages.parse(
                messagesConfig.getString("menus.class-info.bonus-line", "<dark_gray> • <gray><stat>: <green><value>"),
                Placeholders.create().with("stat", statName(stat)).with("value", value).build());
    }

    /**
     * Reads stats.yml on every call, falling back to the stat's default name.
     */
    private String statName(Stat stat) {
        return configs.get("stats.yml").section("display." + stat.id())
                .getString("name", stat.defaultName());
    }

    /**
     * The format follows the stat's display type, and a '+' is prepended when value >= 0. For
     * example, a PERCENT bonus reads '+' followed by Numbers.percent's output.
     */
    private String formatBonus(Stat stat, double value) {
        String formatted = switch (stat.display()) {
            case PERCENT -> Numbers.percent(value);
            case DECIMAL -> Numbers.precise(value);
            case FLAT -> Numbers.format(value);
        };
        return (value >= 0 ? "+" : "") + formatted;
    }

    private ItemStack equipmentIcon() {
        // equipment is a ready-made sentence built from the two counts: 3 armour entries and 2
        // weapon entries give "3 armour, 2 weapon types".
        TagResolver[] placeholders = Placeholders.create()
                .with("armor", definition.equipment().allowedArmor().size())
                .with("weapons", definition.equipment().allowedWeapons().size())
                .with("description", String.join(" ", definition.description()).replaceAll("<[^>]*>", "").trim())
                .with("tree", definition.id())
                .with("equipment", definition.equipment().allowedArmor().size() + " armour, "
                        + definition.equipment().allowedWeapons().size() + " weapon types")
                .build();

        return ItemBuilder.of(Material.IRON_CHESTPLATE)
                .name(messages.parse(messagesConfig.getString("menus.class-info.equipment", "<aqua>Equipment")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.class-info.equipment-lore"), placeholders))
                .hideAttributes().build();
    }

    private ItemStack kitIcon() {
        List<Component> lore = new ArrayList<>();

        // Adds one line per starter item in starterKit order, showing the amount and the item's
        // display name.
        for (StarterItem item : definition.starterKit()) {
            lore.add(messages.parse(
                    messagesConfig.getString("menus.class-info.kit-line", "<dark_gray> • <gray><amount>x <item>"),
                    Placeholders.create()
                            .with("amount", item.amount())
                            .with("item", item.displayName(messages))
                            .build()));
        }
        // Used when the class has no starter kit, so the chest icon never has empty lore.
        if (lore.isEmpty()) {
            lore.add(messages.parse(messagesConfig.getString("menus.class-info.no-kit", "<gray>No starter kit.")));
        }

        return ItemBuilder.of(Material.CHEST)
                .name(messages.parse(messagesConfig.getString("menus.class-info.kit", "<yellow>Starter Kit")))
                .lore(lore).hideAttributes().build();
    }
}
