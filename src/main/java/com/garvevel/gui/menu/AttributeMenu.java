/*
 * Renders one icon per primary stat and a reset button, and turns clicks into attribute point
 * spending on the viewer's PlayerProfile. build puts each stat icon in the slot set under
 * attribute-menu.slots in stats.yml, and each icon's handler passes the click through pointsFor
 * into spend. spend and the reset handler both change the profile, then call stats.recalculate
 * before refresh, so the redrawn icons read the updated values. Texts come from messages.yml;
 * layout and per-stat display data come from stats.yml.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Spend and reset attribute points. */
public final class AttributeMenu extends Menu {

    private final PlayerProfile profile;
    private final MessageService messages;
    private final StatService stats;
    /**
     * stats.yml supplies the row count, the slot layout and the per-stat display sections, while
     * messagesConfig supplies every menu text.
     */
    private final ConfigFile statsConfig;
    private final ConfigFile messagesConfig;

    public AttributeMenu(Player viewer, PlayerProfile profile, MessageService messages,
                         StatService stats, ConfigService configs) {
        // The row count has to reach super before any field is assigned, so stats.yml is fetched
        // inline here and then again below.
        super(viewer, configs.get("stats.yml").getInt("attribute-menu.rows", 5));
        this.profile = profile;
        this.messages = messages;
        this.stats = stats;
        this.statsConfig = configs.get("stats.yml");
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        return messages.parse(messagesConfig.getString("menus.attributes.title", "<dark_gray>Attributes"),
                Placeholders.of("points", profile.attributePoints()));
    }

    @Override
    protected void build() {
        footer(messages, null);

        ConfigurationSection layout = statsConfig.section("attribute-menu.slots");
        // The fallback counter only grows, so a later unconfigured stat never gets a lower slot
        // than an earlier one.
        int fallback = 10;

        for (Stat stat : Stat.primaries()) {
            int slot = layout.getInt(stat.id(), -1);
            // A stat with no slot configured (read as -1) or a slot outside the inventory takes
            // the next slot counting up from 10 that no stat is configured for. The first such
            // stat lands in 10 and the second in 11.
            if (slot < 0 || slot >= size()) {
                while (layout.getValues(false).containsValue(fallback)) fallback++;
                // The post-increment stops the next unconfigured stat from reusing this slot,
                // because the while check only skips slots that are configured.
                slot = fallback++;
            }

            set(slot, icon(stat), event -> spend(stat, pointsFor(event.getClick())));
        }

        set(size() - 5, ItemBuilder.of(Material.BARRIER)
                .name(messages.parse(messagesConfig.getString("menus.attributes.reset.name", "<red>Reset Attributes")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.attributes.reset.lore"),
                        Placeholders.of("cost", messagesConfig.getString("menus.attributes.reset.free", "Free"))))
                .build(), event -> {
            // Reset needs a shift-right click; any other click only sends the confirmation hint,
            // so a plain click never clears allocations.
            if (event.getClick() != ClickType.SHIFT_RIGHT) {
                messages.send(viewer, "attributes.reset-confirm");
                return;
            }
            // resetAllocations returns the refunded count for the message, and recalculate
            // rebuilds derived stats from the cleared allocations before refresh.
            int refunded = profile.resetAllocations();
            stats.recalculate(profile);
            viewer.playSound(viewer.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7f, 1.2f);
            messages.send(viewer, "attributes.reset", Placeholders.of("points", refunded));
            refresh();
        });
    }

    /**
     * Right click asks for Integer.MAX_VALUE, which spend caps at the available points, so it
     * spends everything; shift clicks ask for 5 and every other click for 1.
     */
    private int pointsFor(ClickType click) {
        return switch (click) {
            case RIGHT -> Integer.MAX_VALUE;
            case SHIFT_LEFT, SHIFT_RIGHT -> 5;
            default -> 1;
        };
    }

    private void spend(Stat stat, int requested) {
        int available = profile.attributePoints();
        if (available <= 0) {
            messages.send(viewer, "attributes.none-available");
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }
        // With 3 points available, a shift click (5) spends 3 and a right click also spends 3.
        int points = Math.min(requested, available);
        // If allocate refuses, the same none-available message is sent but without the error
        // sound, and nothing is recalculated or refreshed.
        if (!profile.allocate(stat, points)) {
            messages.send(viewer, "attributes.none-available");
            return;
        }
        stats.recalculate(profile);
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.6f);
        messages.send(viewer, "attributes.allocated", Placeholders.create()
                .with("points", points).with("stat", displayName(stat)).build());
        refresh();
    }

    /**
     * Uses the name under display.<id> in stats.yml, falling back to the stat's default name.
     */
    private String displayName(Stat stat) {
        return statsConfig.section("display." + stat.id()).getString("name", stat.defaultName());
    }

    private ItemStack icon(Stat stat) {
        ConfigurationSection display = statsConfig.section("display." + stat.id());
        int allocated = profile.allocated(stat);
        // Several values go under two keys (stat/attribute, value/total, available/points), so
        // templates can use either name; description is joined into one line with every <...> tag
        // stripped by the regex.
        TagResolver[] placeholders = Placeholders.create()
                .with("stat", displayName(stat)).with("attribute", displayName(stat))
                .with("allocated", allocated)
                .with("value", Numbers.format(profile.stats().get(stat)))
                .with("total", Numbers.format(profile.stats().get(stat)))
                .with("available", profile.attributePoints())
                .with("points", profile.attributePoints())
                .with("description", String.join(" ", display.getStringList("description"))
                        .replaceAll("<[^>]*>", "").trim())
                .build();

        // The lore is the stat's raw description lines, then a blank line, then the shared
        // entry-lore template, all resolved with the same placeholders.
        List<Component> lore = new ArrayList<>(messages.parseAll(display.getStringList("description"), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.attributes.entry-lore"), placeholders));

        // PAPER is both the default material name and the fallback Material. The stack size shows
        // the allocated count clamped to 1..64, so 0 shows as 1 and 100 shows as 64.
        return ItemBuilder.ofName(
                        display.getString("icon", "PAPER"), Material.PAPER)
                .name(messages.parse(messagesConfig.getString("menus.attributes.entry-name",
                        "<yellow><stat> <dark_gray>(<white><allocated><dark_gray>)"), placeholders))
                .lore(lore)
                .amount(Math.max(1, Math.min(64, allocated)))
                .hideAttributes()
                .build();
    }
}
