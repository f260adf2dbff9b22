/*
 * Builds a detail view for one skill of a player's profile. Slot 4 holds an overview icon. Its
 * lore joins the skill description, the configured overview lines and a prerequisite checklist.
 * Slots 20 and 24 preview ranks by evaluating the skill's formulas against the variables
 * SkillService supplies for that rank. Back, learn and bind buttons are counted back from the
 * inventory's end. Learning calls SkillService.unlock and then refreshes; back and bind open the
 * tree and bind menus. All text reads messages.yml with inline defaults.
 */
package com.garvevel.gui.menu;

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
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.skill.tree.SkillTree;
import com.garvevel.skill.tree.SkillTreeService;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Detail pop-up for a single skill: full description, requirements, the
 * scaling of its current and next rank, plus learn / bind actions.
 */
public final class SkillInfoMenu extends Menu {

    private final PlayerProfile profile;
    private final SkillDefinition definition;
    private final SkillTree tree;
    private final SkillService skills;
    private final SkillTreeService trees;
    private final MessageService messages;
    /**
     * Kept so the tree and bind menus opened from here get the same services, and so stats.yml can
     * be read per stat.
     */
    private final ConfigService configs;
    /**
     * Resolved once; every label in this menu reads from it and supplies its own fallback markup.
     */
    private final ConfigFile messagesConfig;

    public SkillInfoMenu(Player viewer,
                         PlayerProfile profile,
                         SkillDefinition definition,
                         SkillTree tree,
                         SkillService skills,
                         SkillTreeService trees,
                         MessageService messages,
                         ConfigService configs) {
        // Rows come from skills.yml info-menu.rows, default 5. Buttons are placed relative to
        // size(), so in a 45-slot menu bind, back and learn land at 39, 40 and 41.
        super(viewer, configs.get("skills.yml").getInt("info-menu.rows", 5));
        this.profile = profile;
        this.definition = definition;
        this.tree = tree;
        this.skills = skills;
        this.trees = trees;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(
                messagesConfig.getString("menus.skill-info.title", "<dark_gray><skill>"),
                Placeholders.create()
                        .withMarkup("skill", definition.displayName())
                        .build());
    }

    @Override
    protected void build() {
        // Zero means not learned. It picks the preview ranks, the learn label and whether binding
        // is offered.
        int level = profile.skillLevel(definition.id());

        set(4, MenuItem.display(overviewIcon(level)));

        // Current rank (or rank 1 preview when not learned yet) and the next one.
        set(20, MenuItem.display(rankIcon(Math.max(1, level), "menus.skill-info.current")));
        // At max level there is no further rank, so slot 24 stays empty.
        if (level < definition.maxLevel()) {
            set(24, MenuItem.display(rankIcon(level + 1, "menus.skill-info.next")));
        }

        // Back.
        set(size() - 5, ItemBuilder.of(Material.ARROW)
                .name(messages.parse(messagesConfig.getString("menus.skill-info.back", "<yellow>Back")))
                .build(), event -> new SkillTreeMenu(viewer, profile, tree, skills, trees, messages, configs).open());

        // Learn / rank up.
        SkillService.Unlockable verdict = skills.canUnlock(profile, viewer, definition);
        // Only an ALLOWED verdict shows a button; every other verdict leaves the slot empty with
        // no reason given.
        if (verdict == SkillService.Unlockable.ALLOWED) {
            set(size() - 4, ItemBuilder.of(Material.LIME_DYE)
                    .name(messages.parse(messagesConfig.getString("menus.skill-info.learn",
                            level > 0 ? "<green>Rank up" : "<green>Learn this skill")))
                    .build(), event -> {
                // The returned verdict is not checked here. The refresh redraws the menu, asking
                // canUnlock again with the updated profile.
                skills.unlock(profile, viewer, definition);
                refresh();
            });
        }

        // Bind (active, learned skills only).
        if (level > 0 && definition.isActive()) {
            set(size() - 6, ItemBuilder.of(Material.LEVER)
                    .name(messages.parse(messagesConfig.getString("menus.skill-info.bind", "<yellow>Bind to a slot")))
                    .build(), event -> new SkillBindMenu(viewer, profile, definition, skills, messages, configs).open());
        }
    }

    /**
     * One placeholder set serves the description, the overview lore and the item name, so all
     * three can use the same tags.
     */
    private ItemStack overviewIcon(int level) {
        var placeholders = Placeholders.create()
                .withMarkup("skill", definition.displayName())
                .with("level", level)
                .with("max_level", definition.maxLevel())
                .with("required_level", definition.requiredPlayerLevel())
                .with("cost", definition.costForNextLevel(level))
                .with("type", definition.type().name().toLowerCase(Locale.ROOT))
                .with("target", definition.targetMode().name().toLowerCase(Locale.ROOT))
                .with("bound_slot", boundSlotLabel())
                .with("description", String.join(" ", definition.description()).replaceAll("<[^>]*>", "").trim())
                .build();

        // Description lines are themselves parsed as markup with the placeholders, so they may
        // contain tags such as <level>.
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(
                messagesConfig.getStringList("menus.skill-info.overview-lore"), placeholders));

        // A prerequisite counts as met once its level is above zero; an id with no definition is
        // shown under its raw id.
        if (definition.hasPrerequisites()) {
            lore.add(Component.empty());
            lore.add(messages.parse(messagesConfig.getString("menus.skill-info.requires-header", "<gray>Requires:")));
            for (String prerequisite : definition.prerequisites()) {
                String name = skills.byId(prerequisite).map(SkillDefinition::displayName).orElse(prerequisite);
                boolean met = profile.skillLevel(prerequisite) > 0;
                // Both keys share the same fallback, so met and unmet entries look alike unless
                // messages.yml sets them.
                String key = met
                        ? "menus.skill-info.requires-met"
                        : "menus.skill-info.requires-unmet";
                lore.add(messages.parse(
                        messagesConfig.getString(key, "<dark_gray> • <gray><skill>"),
                        Placeholders.create()
                                .withMarkup("skill", name)
                                .withMarkup("requirement", name)
                                .build()));
            }
        }

        // The name is parsed from "<skill>", so the display name's markup is rendered.
        return ItemBuilder.of(definition.icon())
                .name(messages.parse("<skill>", placeholders))
                .lore(lore)
                .modelData(definition.modelData())
                .hideAttributes()
                .build();
    }

    /**
     * A negative slot means unbound; otherwise the slot is shown 1-based, so slot 0 reads "1".
     */
    private String boundSlotLabel() {
        int slot = profile.slotOf(definition.id());
        return slot < 0
                ? messagesConfig.getString("menus.skill-info.unbound", "none")
                : String.valueOf(slot + 1);
    }

    /** A preview of the computed scaling for the given rank. */
    private ItemStack rankIcon(int rank, String titleKey) {
        // Variables are taken for the requested rank, not the current level, and each formula gets
        // 0.0 as evaluateOrDefault's fallback. Cost, range and radius lines appear only when
        // positive; cooldown is always listed for active skills.
        Map<String, Double> variables = skills.variablesFor(profile, rank);
        List<Component> lore = new ArrayList<>();

        if (definition.isActive()) {
            double cooldown = ExpressionEvaluator.evaluateOrDefault(definition.cooldownFormula(), variables, 0.0);
            lore.add(line("menus.skill-info.line-cooldown", "Cooldown", Numbers.precise(cooldown) + "s"));

            definition.costFormulas().forEach((resource, formula) -> {
                double amount = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
                // Costs are shown rounded through Numbers.whole rather than with decimals.
                if (amount > 0) {
                    lore.add(line("menus.skill-info.line-cost", resource.defaultName(), Numbers.whole(amount)));
                }
            });

            double range = ExpressionEvaluator.evaluateOrDefault(definition.rangeFormula(), variables, 0.0);
            if (range > 0) {
                lore.add(line("menus.skill-info.line-range", "Range", Numbers.precise(range)));
            }
            double radius = ExpressionEvaluator.evaluateOrDefault(definition.radiusFormula(), variables, 0.0);
            if (radius > 0) {
                lore.add(line("menus.skill-info.line-radius", "Radius", Numbers.precise(radius)));
            }
        }

        definition.passiveBonuses().forEach((stat, formula) -> {
            double amount = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
            // Zero bonuses are skipped; non-negative amounts get a "+" prefix inside format.
            if (amount != 0) {
                lore.add(line("menus.skill-info.line-stat", statName(stat), format(stat, amount)));
            }
        });
        // Multipliers are always shown as percentages, whatever display mode the stat declares,
        // with "+" added for non-negative amounts.
        definition.passiveMultipliers().forEach((stat, formula) -> {
            double amount = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
            if (amount != 0) {
                lore.add(line("menus.skill-info.line-stat", statName(stat),
                        (amount >= 0 ? "+" : "") + Numbers.percent(amount)));
            }
        });

        // Keeps the icon from having empty lore when a rank has nothing to list.
        if (lore.isEmpty()) {
            lore.add(messages.parse(messagesConfig.getString("menus.skill-info.no-values", "<gray>No scaling values.")));
        }

        // Ranks above the current level are lime and owned ranks light blue. At level 2, the
        // current preview (rank 2) is light blue and the next (rank 3) lime. An unlearned skill
        // previews rank 1 in lime.
        Material pane = rank > profile.skillLevel(definition.id())
                ? Material.LIME_STAINED_GLASS_PANE : Material.LIGHT_BLUE_STAINED_GLASS_PANE;
        return ItemBuilder.of(pane)
                .name(messages.parse(messagesConfig.getString(titleKey, "<yellow>Rank <rank>"),
                        Placeholders.of("rank", rank)))
                .lore(lore)
                .build();
    }

    /**
     * The label is bound as label, resource and stat, so each configured line may use whichever
     * tag reads best.
     */
    private Component line(String key, String label, String value) {
        return messages.parse(
                messagesConfig.getString(key, "<dark_gray> • <gray><label>: <white><value>"),
                Placeholders.create()
                        .with("label", label)
                        .with("resource", label)
                        .with("stat", label)
                        .with("value", value)
                        .build());
    }

    private String statName(Stat stat) {
        // Reads stats.yml display.<id>.name on each call, falling back to the stat's default name.
        return configs.get("stats.yml").section("display." + stat.id()).getString("name", stat.defaultName());
    }

    private String format(Stat stat, double value) {
        // The switch covers the three display modes; only values of zero or more get a "+", so
        // negatives carry no added prefix.
        String formatted = switch (stat.display()) {
            case PERCENT -> Numbers.percent(value);
            case DECIMAL -> Numbers.precise(value);
            case FLAT -> Numbers.format(value);
        };
        return (value >= 0 ? "+" : "") + formatted;
    }
}
