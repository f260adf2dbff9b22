/*
 * Lets a player put one skill on a hotbar slot, or take it off again, using a four-row inventory
 * built from the given profile. build() places the skill's preview at slot 4 and one button per
 * hotbar slot from slot 18. It adds an unbind button at size() - 5 only while the profile reports
 * a slot for this skill. Each button writes straight to the profile through bind, sends a chat
 * message and calls refresh to redraw from the new state. Slot numbers shown to the player are
 * one-based, so hotbar index 0 appears as 1.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A small menu that assigns a chosen skill to one of the nine hotkey bar slots. It shows the current
 * binding for every slot and lets the player claim, move, or clear one.
 */
public final class SkillBindMenu extends Menu {

    /**
     * Hotbar button i goes at 18 + i, so index 0 starts the third row, clear of the preview at
     * slot 4 in the first row.
     */
    private static final int ROW_START = 18; // third row – the nine slots sit below the preview

    private final PlayerProfile profile;
    private final SkillDefinition definition;
    private final SkillService skills;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public SkillBindMenu(Player viewer, PlayerProfile profile, SkillDefinition definition,
                         SkillService skills, MessageService messages, ConfigService configs) {
        // Four rows give 36 slots, so the unbind button's size() - 5 resolves to slot 31.
        super(viewer, 4);
        this.profile = profile;
        this.definition = definition;
        this.skills = skills;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.skill-bind.title", "<dark_gray>Bind <skill>"),
                Placeholders.create().withMarkup("skill", definition.displayName()).build());
    }

    @Override
    protected void build() {
        footer(messages, null);

        // Centre: the skill being bound.
        set(4, ItemBuilder.of(definition.icon())
                .name(messages.parse("<skill>", Placeholders.create().withMarkup("skill", definition.displayName()).build()))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.skill-bind.lore"),
                        Placeholders.of("current", currentSlotLabel())))
                .modelData(definition.modelData())
                .hideAttributes()
                .build());

        // The nine bindable slots.
        for (int slot = 0; slot < PlayerProfile.HOTBAR_SLOTS; slot++) {
            // Copy of the loop counter, since the click lambda may only capture effectively final
            // variables; it fixes which slot each button binds.
            final int hotbarSlot = slot;
            set(ROW_START + slot, slotIcon(hotbarSlot), event -> {
                // The profile gets the zero-based index; only the chat message adds one.
                profile.bind(hotbarSlot, definition.id());
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.7F, 1.5F);
                messages.send(viewer, "skills.bound", Placeholders.create()
                        .withMarkup("skill", definition.displayName())
                        .with("slot", hotbarSlot + 1).build());
                refresh();
            });
        }

        // Unbind button — only present when the skill currently holds a slot.
        int bound = profile.slotOf(definition.id());
        // A negative slotOf result means the skill is unbound. bound is read when the screen is
        // built, so the button clears the slot seen at that draw.
        if (bound >= 0) {
            set(size() - 5, ItemBuilder.of(Material.BARRIER)
                    .name(messages.parse(messagesConfig.getString("menus.skill-bind.unbind", "<red>Unbind")))
                    .build(), event -> {
                // Binding null to the slot clears it.
                profile.bind(bound, null);
                messages.send(viewer, "skills.unbound", Placeholders.create().withMarkup("skill", definition.displayName()).build());
                refresh();
            });
        }
    }

    /** "1"-"9" for the bound slot, or the configured "none" label. */
    private String currentSlotLabel() {
        // For example, slotOf returning 2 shows "3"; any negative value shows the configured none
        // label.
        int slot = profile.slotOf(definition.id());
        return slot < 0 ? messagesConfig.getString("menus.skill-bind.none", "none") : String.valueOf(slot + 1);
    }

    private ItemStack slotIcon(int slot) {
        String occupant = profile.boundSkill(slot);
        // equals is called on the definition's id, so a null occupant yields false instead of
        // throwing.
        boolean isThis = definition.id().equals(occupant);
        // A bound id with no known skill falls back to the raw id as its name.
        String occupantName = occupant == null
                ? messagesConfig.getString("menus.skill-bind.empty", "<gray>Empty")
                : skills.byId(occupant).map(SkillDefinition::displayName).orElse(occupant);

        // Both occupant and skill carry the occupant's name, so slot-lore lines may use either
        // tag.
        TagResolver[] placeholders = Placeholders.create()
                .with("slot", slot + 1)
                .withMarkup("occupant", occupantName)
                .withMarkup("skill", occupantName)
                .build();

        List<Component> lore = new ArrayList<>(
                messages.parseAll(messagesConfig.getStringList("menus.skill-bind.slot-lore"), placeholders));
        // Lime marks this skill's own slot, light gray an empty one, and orange a slot held by
        // another skill. The stack amount equals the one-based slot number, so index 0 shows a
        // count of 1.
        return ItemBuilder.of(isThis ? Material.LIME_DYE : (occupant == null ? Material.LIGHT_GRAY_DYE : Material.ORANGE_DYE))
                .name(messages.parse(messagesConfig.getString("menus.skill-bind.slot-name", "<yellow>Slot <slot>"), placeholders))
                .lore(lore)
                .amount(slot + 1)
                .glow(isThis)
                .build();
    }
}
