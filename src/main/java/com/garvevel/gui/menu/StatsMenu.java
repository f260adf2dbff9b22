/*
 * Builds a read-only inventory menu with the viewer's profile summary and one icon per stat. The
 * constructor reads the row count and the stat layout from stats.yml and all menu text from
 * messages.yml. build puts a player-head summary in slot 4, then walks every Stat and places it at
 * its configured slot or at the next free interior slot. Each stat icon's lore is built from the
 * stat's description, its formatted total and one line per modifier, with numbers formatted by the
 * stat's display mode.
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
import com.garvevel.gui.Theme;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.progression.LevelService;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatModifier;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A read-only overview of every stat, showing its total, its base value and a breakdown of the
 * modifiers that contribute to it.
 */
public final class StatsMenu extends Menu {

    private final PlayerProfile profile;
    private final MessageService messages;
    private final LevelService levels;
    /**
     * Supplies the row count, the per-stat slot layout under menu.slots and per-stat display
     * settings under display.<id>.
     */
    private final ConfigFile statsConfig;
    /**
     * Holds messages.yml, from which every string in this menu is read under menus.stats, each
     * with a built-in fallback.
     */
    private final ConfigFile menusConfig;

    public StatsMenu(Player viewer, PlayerProfile profile, MessageService messages,
                     LevelService levels, ConfigService configs) {
        // The row count defaults to 6 when stats.yml has no menu.rows, and the superclass call
        // must come first, so stats.yml is fetched again below for the field.
        super(viewer, configs.get("stats.yml").getInt("menu.rows", 6));
        this.profile = profile;
        this.messages = messages;
        this.levels = levels;
        this.statsConfig = configs.get("stats.yml");
        this.menusConfig = configs.get("messages.yml");
    }

    @Override protected Component title() {
        return messages.parse(menusConfig.getString("menus.stats.title", "<dark_gray>Your Statistics"),
                Placeholders.of("player", viewer.getName()));
    }

    @Override protected void build() {
        footer(messages, null);
        set(4, summaryIcon());

        ConfigurationSection layout = statsConfig.section("menu.slots");
        // fallback is where the search for an unconfigured stat's slot starts, and it moves past
        // each slot handed out so later stats move forward; e.g. with 11 configured, the first
        // unconfigured stat gets 10 and the next search starts at 11 and returns 12.
        int fallback = 10;
        for (Stat stat : Stat.values()) {
            // A stat with no menu.slots entry yields -1, which sends it to automatic placement.
            int slot = layout.getInt(stat.id(), -1);
            if (slot < 0) {
                slot = nextFreeInterior(fallback);
                fallback = slot + 1;
            }
            // A configured slot at or past the inventory size is skipped, so that stat gets no
            // icon.
            if (slot < size()) set(slot, MenuItem.display(statIcon(stat)));
        }
    }

    /**
     * Returns the first slot at or after max(10, from) that is not in column 0 or 8, not in the
     * last row and not configured for a stat. For example, from 17 skips 17 (column 8) and 18
     * (column 0) and returns 19.
     */
    private int nextFreeInterior(int from) {
        for (int slot = Math.max(10, from); slot < size() - 9; slot++) {
            int column = slot % 9;
            if (column == 0 || column == 8) continue;
            if (statsConfig.section("menu.slots").getValues(false).containsValue(slot)) continue;
            return slot;
        }
        // When no candidate slot is left, this returns column 8 of the second-to-last row, 44 for
        // six rows, whether or not it is already used.
        return size() - 10;
    }

    private MenuItem summaryIcon() {
        // The progress and percent placeholders carry the same value, and a profile without a
        // class shows the literal None.
        TagResolver[] placeholders = Placeholders.create()
                .with("player", viewer.getName())
                .with("level", profile.level())
                .with("max_level", levels.maxLevel())
                .with("experience", Numbers.compact(profile.experience()))
                .with("required", Numbers.compact(levels.requiredFor(profile.level())))
                .with("progress", Numbers.percent(levels.progress(profile)))
                .with("percent", Numbers.percent(levels.progress(profile)))
                .withMarkup("progress_bar", Theme.bar(levels.progress(profile)))
                .with("skill_points", profile.skillPoints())
                .with("attribute_points", profile.attributePoints())
                .with("playtime", Numbers.duration(profile.playtimeSeconds()))
                .with("class", profile.hasClass() ? profile.classId() : "None")
                .build();

        // The summary is a display-only head of the viewer, with its name and lore from
        // menus.stats.summary.
        ItemStack head = Theme.playerHead(viewer,
                messages.parse(menusConfig.getString("menus.stats.summary.name", "<gold><bold><player>"), placeholders),
                messages.parseAll(menusConfig.getStringList("menus.stats.summary.lore"), placeholders));
        return MenuItem.display(head);
    }

    private ItemStack statIcon(Stat stat) {
        ConfigurationSection display = statsConfig.section("display." + stat.id());
        String name = display.getString("name", stat.defaultName());
        String material = display.getString("icon", "PAPER");
        // value is the stat's total, and the base and allocated placeholders below show what it is
        // built from.
        double value = profile.stats().get(stat);

        TagResolver[] placeholders = Placeholders.create()
                .with("stat", name)
                .with("value", formatValue(stat, value))
                .with("base", formatValue(stat, profile.stats().base(stat)))
                .with("allocated", profile.allocated(stat))
                .build();

        List<Component> lore = new ArrayList<>();
        lore.addAll(messages.parseAll(display.getStringList("description"), placeholders));
        lore.add(messages.parse(menusConfig.getString("menus.stats.value-line", "<gray>Total: <white><value>"), placeholders));

        // The Sources block, a blank line, a header and one line per modifier, is added only when
        // the stat has at least one modifier.
        List<StatModifier> modifiers = profile.stats().modifiers(stat);
        if (!modifiers.isEmpty()) {
            lore.add(Component.empty());
            lore.add(messages.parse(menusConfig.getString("menus.stats.sources-header", "<gray>Sources:")));
            for (StatModifier modifier : modifiers) {
                // Each modifier's label is added as markup, while its amount is the plain string
                // from describeModifier.
                TagResolver[] sourcePlaceholders = Placeholders.create()
                        .withMarkup("source", modifier.label())
                        .with("amount", describeModifier(stat, modifier))
                        .build();
                lore.add(messages.parse(menusConfig.getString("menus.stats.source-line",
                        "<dark_gray> • <gray><source>: <white><amount>"), sourcePlaceholders));
            }
        }

        // PAPER is passed as the fallback material for the configured icon name, which also
        // defaults to PAPER.
        return ItemBuilder.ofName(material, Material.PAPER)
                .name(messages.parse(menusConfig.getString("menus.stats.stat-name", "<yellow><stat>"), placeholders))
                .lore(lore)
                .hideAttributes()
                .build();
    }

    private String formatValue(Stat stat, double value) {
        // The switch expression has no default, so a new display mode will not compile until it
        // has a case here.
        return switch (stat.display()) {
            case FLAT -> Numbers.whole(value);
            case PERCENT -> Numbers.percent(value);
            case DECIMAL -> Numbers.precise(value);
        };
    }

    private String describeModifier(Stat stat, StatModifier modifier) {
        return switch (modifier.operation()) {
            // Non-negative values get an explicit plus sign and negative ones keep the formatter's
            // own output; additive amounts use the stat's format, e.g. ADD 5 on a FLAT stat
            // becomes + followed by Numbers.whole(5).
            case ADD -> (modifier.value() >= 0 ? "+" : "") + formatValue(stat, modifier.value());
            // Both multiplying operations are shown as percentages, whatever the stat's display
            // mode.
            case MULTIPLY_BASE, MULTIPLY_TOTAL -> (modifier.value() >= 0 ? "+" : "") + Numbers.percent(modifier.value());
        };
    }
}
