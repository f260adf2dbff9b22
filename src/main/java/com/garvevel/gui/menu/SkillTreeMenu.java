/*
 * Renders one skill tree as a grid. Connector panes are drawn first. Each skill whose slot fits
 * the inventory is then placed with a click handler, followed by a skill-point summary. When the
 * class reaches more than one tree, a compass opens the next one in cyclic order. Clicks route by
 * type: shift-right binds a learned skill, right opens SkillInfoMenu, and any other click attempts
 * an unlock and refreshes. Icon state and messages both come from SkillService.canUnlock's verdict
 * and a shared placeholder set.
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
import com.garvevel.profile.PlayerProfile;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.skill.tree.SkillTree;
import com.garvevel.skill.tree.SkillTreeService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The skill tree as a node map: skills sit at their configured slot,
 * joined by glass panes along the tree's declared connections.
 */
public final class SkillTreeMenu extends Menu {

    private final PlayerProfile profile;
    private final SkillTree tree;
    private final SkillService skills;
    private final SkillTreeService trees;
    private final MessageService messages;
    private final ConfigService configs;
    private final ConfigFile messagesConfig;
    private final ConfigFile skillsConfig;

    public SkillTreeMenu(Player viewer,
                         PlayerProfile profile,
                         SkillTree tree,
                         SkillService skills,
                         SkillTreeService trees,
                         MessageService messages,
                         ConfigService configs) {
        // Rows come from skills.yml menu.rows, default 6; between() treats slots as rows of 9
        // columns.
        super(viewer, configs.get("skills.yml").getInt("menu.rows", 6));
        this.profile = profile;
        this.tree = tree;
        this.skills = skills;
        this.trees = trees;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
        this.skillsConfig = configs.get("skills.yml");
    }

    @Override
    protected Component title() {
        // The current skill-point balance is bound into the title as <points>.
        return messages.parse(
                messagesConfig.getString("menus.skill-tree.title", "<dark_gray><tree>"),
                Placeholders.create()
                        .withMarkup("tree", tree.displayName())
                        .with("points", profile.skillPoints())
                        .build());
    }

    @Override
    protected void build() {
        // Connectors go in first and skip any slot claimed by a tree skill, even one whose slot is
        // out of range.
        drawConnectors();

        for (SkillDefinition skill : tree.skills()) {
            int slot = skill.menuSlot();
            // Skills with a negative or too-large slot are left off the map but still count toward
            // the total in the points summary.
            if (slot < 0 || slot >= size()) {
                continue;
            }
            set(slot, icon(skill), event -> handle(skill, event.getClick()));
        }

        // Skill point balance.
        set(size() - 5, ItemBuilder.of(Material.EXPERIENCE_BOTTLE)
                .name(messages.parse(messagesConfig.getString("menus.skill-tree.points.name", "<yellow>Skill Points")))
                .lore(messages.parseAll(
                        messagesConfig.getStringList("menus.skill-tree.points.lore"),
                        Placeholders.create()
                                .with("points", profile.skillPoints())
                                .with("learned", skills.unlocked(profile).size())
                                .with("total", tree.size())
                                .build()))
                .build());

        // Cycle to the player's other trees.
        List<SkillTree> reachable = trees.treesFor(profile.classId());
        if (reachable.size() > 1) {
            // Stays 0 if the current tree is not in the list, so the compass then points to the
            // second tree.
            int index = 0;
            for (int i = 0; i < reachable.size(); i++) {
                if (reachable.get(i).id().equals(tree.id())) {
                    index = i;
                    break;
                }
            }
            // The modulo wraps around: with 3 trees, index 2 leads to index 0.
            SkillTree next = reachable.get((index + 1) % reachable.size());
            set(size() - 1, ItemBuilder.of(Material.COMPASS)
                    .name(messages.parse(
                            messagesConfig.getString("menus.skill-tree.browse", "<yellow>Next tree: <tree>"),
                            Placeholders.create().withMarkup("tree", next.displayName()).build()))
                    .build(), event -> new SkillTreeMenu(viewer, profile, next, skills, trees, messages, configs).open());
        }
    }

    /** Draws glass-pane "wires" along the straight line between linked slots. */
    private void drawConnectors() {
        // matchMaterial returns null for an unknown name, which the next line replaces with light
        // gray glass.
        Material pane = Material.matchMaterial(skillsConfig.getString(
                "menu.connector-material", "LIGHT_GRAY_STAINED_GLASS_PANE"));
        ItemStack connector = ItemBuilder.of(pane == null ? Material.LIGHT_GRAY_STAINED_GLASS_PANE : pane)
                .name(Component.empty())
                .build();

        // Keys are skill ids and values are parent slot numbers. Unknown skills and skills without
        // a slot draw nothing.
        tree.connections().forEach((skillId, parents) -> {
            var skill = skills.byId(skillId);
            if (skill.isEmpty() || skill.get().menuSlot() < 0) {
                return;
            }
            for (int parentSlot : parents) {
                for (int slot : between(parentSlot, skill.get().menuSlot())) {
                    // Keeps panes inside the inventory and off every node slot.
                    if (slot >= 0 && slot < size() && !isNodeSlot(slot)) {
                        set(slot, connector);
                    }
                }
            }
        });
    }

    /** Slots on the straight line between two slots (exclusive), if any. */
    private List<Integer> between(int from, int to) {
        // Only slots sharing a row or column get a path; diagonal pairs return an empty list.
        // Endpoints are excluded: 10 to 14 gives 11, 12, 13; 4 to 31 gives 13 and 22; neighbouring
        // slots give nothing.
        List<Integer> slots = new ArrayList<>();
        int fromRow = from / 9;
        int toRow = to / 9;
        int fromCol = from % 9;
        int toCol = to % 9;

        if (fromRow == toRow) {
            for (int col = Math.min(fromCol, toCol) + 1; col < Math.max(fromCol, toCol); col++) {
                slots.add(fromRow * 9 + col);
            }
        } else if (fromCol == toCol) {
            for (int row = Math.min(fromRow, toRow) + 1; row < Math.max(fromRow, toRow); row++) {
                slots.add(row * 9 + fromCol);
            }
        }
        return slots;
    }

    /**
     * A linear scan over the tree's skills, repeated for each connector slot.
     */
    private boolean isNodeSlot(int slot) {
        return tree.skills().stream().anyMatch(skill -> skill.menuSlot() == slot);
    }

    private void handle(SkillDefinition skill, ClickType click) {
        // Tested before the plain right-click branch, since a shift-right click also reports
        // isRightClick.
        if (click.isRightClick() && click.isShiftClick()) {
            // Binding needs the skill learned; otherwise the player gets a message and no menu
            // opens.
            if (profile.skillLevel(skill.id()) <= 0) {
                messages.send(viewer, "skills.not-learned",
                        Placeholders.create().withMarkup("skill", skill.displayName()).build());
                return;
            }
            new SkillBindMenu(viewer, profile, skill, skills, messages, configs).open();
            return;
        }

        if (click.isRightClick()) {
            new SkillInfoMenu(viewer, profile, skill, tree, skills, trees, messages, configs).open();
            return;
        }

        // Any click that is not a right-click attempts the unlock directly. A failed verdict is
        // turned into a message key and sent with the skill's placeholders.
        SkillService.Unlockable verdict = skills.unlock(profile, viewer, skill);
        if (verdict == SkillService.Unlockable.ALLOWED) {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.6f);
        } else {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
            messages.send(viewer, skills.messageKeyFor(verdict), placeholders(skill));
        }
        // Runs after both outcomes so icons, verdicts and the points summary show the current
        // profile.
        refresh();
    }

    /**
     * Shared by icons and failure messages; cost is the price of the next level above the current
     * one.
     */
    private TagResolver[] placeholders(SkillDefinition skill) {
        int level = profile.skillLevel(skill.id());
        return Placeholders.create()
                .withMarkup("skill", skill.displayName())
                .with("level", level)
                .with("max_level", skill.maxLevel())
                .with("required_level", skill.requiredPlayerLevel())
                .with("cost", skill.costForNextLevel(level))
                .with("points", profile.skillPoints())
                .withMarkup("prerequisite", unmetPrerequisite(skill))
                .build();
    }

    /**
     * Returns the first prerequisite, in declared order, whose level is zero or below. It returns
     * an empty string when all are learned.
     */
    private String unmetPrerequisite(SkillDefinition skill) {
        for (String prerequisite : skill.prerequisites()) {
            if (profile.skillLevel(prerequisite) <= 0) {
                return skills.byId(prerequisite).map(SkillDefinition::displayName).orElse(prerequisite);
            }
        }
        return "";
    }

    private ItemStack icon(SkillDefinition skill) {
        int level = profile.skillLevel(skill.id());
        boolean learned = level > 0;
        SkillService.Unlockable verdict = skills.canUnlock(profile, viewer, skill);
        var placeholders = placeholders(skill);

        List<Component> lore = new ArrayList<>(messages.parseAll(skill.description(), placeholders));
        lore.add(Component.empty());
        lore.add(messages.parse(
                messagesConfig.getString("menus.skill-tree.rank", "<gray>Rank: <white><level><dark_gray>/<white><max_level>"),
                placeholders));

        if (skill.isActive()) {
            lore.add(messages.parse(
                    messagesConfig.getString("menus.skill-tree.cooldown", "<gray>Cooldown: <white><seconds>s"),
                    Placeholders.create().with("seconds", Numbers.precise(cooldownOf(skill, Math.max(1, level))))
                            .with("cooldown", Numbers.precise(cooldownOf(skill, Math.max(1, level)))).build()));
        }
        lore.add(Component.empty());

        // Status line keyed off the unlock verdict.
        String statusKey;
        // Mastered needs both a learned skill and a MAX_LEVEL verdict.
        if (learned && verdict == SkillService.Unlockable.MAX_LEVEL) {
            statusKey = "menus.skill-tree.status.mastered";
        } else if (verdict == SkillService.Unlockable.ALLOWED) {
            statusKey = learned
                    ? "menus.skill-tree.status.upgradeable"
                    : "menus.skill-tree.status.available";
        } else {
            // Default covers MAX_LEVEL on an unlearned skill and any verdict not listed.
            statusKey = switch (verdict) {
                case LEVEL_TOO_LOW -> "menus.skill-tree.status.level";
                case MISSING_PREREQUISITE -> "menus.skill-tree.status.prerequisite";
                case NO_SKILL_POINTS -> "menus.skill-tree.status.points";
                case WRONG_CLASS -> "menus.skill-tree.status.class";
                default -> "menus.skill-tree.status.locked";
            };
        }
        lore.add(messages.parse(messagesConfig.getString(statusKey, "<red>Locked"), placeholders));
        lore.add(messages.parse(
                messagesConfig.getString("menus.skill-tree.hint", "<dark_gray>Right click for details"),
                placeholders));

        // Learned or unlockable skills show their own icon; others use menu.locked-material, and
        // an unknown name falls back to the skill icon.
        Material material = learned || verdict == SkillService.Unlockable.ALLOWED
                ? skill.icon()
                : Material.matchMaterial(skillsConfig.getString("menu.locked-material", "GRAY_DYE"));

        return ItemBuilder.of(material == null ? skill.icon() : material)
                .name(messages.parse(messagesConfig.getString("menus.skill-tree.entry-name", "<skill>"), placeholders))
                .lore(lore)
                .amount(Math.max(1, level))
                .modelData(skill.modelData())
                .glow(learned)
                .hideAttributes()
                .build();
    }

    /**
     * Evaluates the cooldown with the variables for the given level, falling back to 0.0.
     */
    private double cooldownOf(SkillDefinition skill, int level) {
        return ExpressionEvaluator.evaluateOrDefault(
                skill.cooldownFormula(), skills.variablesFor(profile, level), 0.0);
    }
}
