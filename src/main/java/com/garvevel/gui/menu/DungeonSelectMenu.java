/*
 * Lists every dungeon as clickable cards, all rendered at the difficulty held in selected, which
 * starts at NORMAL. A compass in decorate and a right click on any card step that difficulty, and
 * refresh redraws the title, the compass and all cards with it. For each card, canEnter is asked
 * about the viewer's party group at the selected difficulty. Its verdict sets the icon, the glow
 * and a status line. A shift-right click opens that dungeon's leaderboard at the current
 * difficulty; any other non-right click closes the menu and begins a run.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.dungeon.DungeonDefinition;
import com.garvevel.dungeon.DungeonDifficulty;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.social.PartyService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The dungeon list and the difficulty switch. A locked dungeon shows the
 * reason for the lock in its lore.
 */
public final class DungeonSelectMenu extends PaginatedMenu {

    private final PlayerProfile profile;
    private final DungeonService dungeons;
    private final PartyService parties;
    private final MessageService messages;
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    /** The difficulty every entry is rendered and entered at. */
    private DungeonDifficulty selected = DungeonDifficulty.NORMAL;

    /**
     * @param profile the viewer's profile
     * @param dungeons  the dungeon service
     * @param parties   to tell which dungeons the viewer's party may enter
     * @param messages  formatter
     * @param configs   for the language file
     */
    public DungeonSelectMenu(
            Player viewer,
            PlayerProfile profile,
            DungeonService dungeons,
            PartyService parties,
            MessageService messages,
            ConfigService configs
    ) {
        // The row count comes from menu.rows in dungeons.yml and is 6 when the key is missing.
        super(viewer, configs.get("dungeons.yml").getInt("menu.rows", 6));
        this.profile = profile;
        this.dungeons = dungeons;
        this.parties = parties;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    /** {@inheritDoc} */
    @Override
    protected Component title() {
        // The difficulty placeholder is offered so a configured title can show it; the default
        // title does not use it.
        return messages.parse(
                messagesConfig.getString("menus.dungeons.title", "<dark_gray>Dungeons"),
                Placeholders.create()
                        .withMarkup("difficulty", selected.coloredName())
                        .build()
        );
    }

    /** {@inheritDoc} */
    @Override
    protected void decorate() {
        // The compass below shows each multiplier rounded to a whole percent, e.g. a health
        // multiplier of 1.25 gives 125%.
        header(messages, profile, "Choose your challenge");

        // The difficulty switch above the footer: any click steps to the next difficulty.
        // Dungeons are entered at this difficulty.
        set(size() - 5, ItemBuilder.of(Material.COMPASS)
                .name(messages.parse(
                        messagesConfig.getString("menus.dungeons.difficulty.name",
                                "<yellow>Difficulty: <difficulty>"),
                        Placeholders.create()
                                .withMarkup("difficulty", selected.coloredName())
                                .build()))
                .lore(messages.parseAll(
                        messagesConfig.getStringList("menus.dungeons.difficulty.lore"),
                        Placeholders.create()
                                .withMarkup("difficulty", selected.coloredName())
                                .with("health", (int) Math.round(selected.healthMultiplier() * 100) + "%")
                                .with("damage", (int) Math.round(selected.damageMultiplier() * 100) + "%")
                                .with("reward", (int) Math.round(selected.rewardMultiplier() * 100) + "%")
                                .build()))
                .build(), event -> {
            // The difficulty is changed before refresh so the redrawn compass, title and cards all
            // read the new value.
            cycleDifficulty();
            playClick();
            refresh();
        });
    }

    /** Steps to the next difficulty, wrapping at the end. */
    private void cycleDifficulty() {
        DungeonDifficulty[] values = DungeonDifficulty.values();
        // The modulo wraps the last difficulty back to the first, e.g. with three difficulties
        // ordinal 2 gives (2 + 1) % 3 = 0.
        selected = values[(selected.ordinal() + 1) % values.length];
    }

    /** {@inheritDoc} */
    @Override
    protected List<MenuItem> entries() {
        // Cards are built fresh on each call, in the order dungeons.all() returns, so each
        // reflects the current difficulty and free arena count.
        List<DungeonDefinition> all = dungeons.all();
        List<MenuItem> items = new ArrayList<>(all.size());
        for (DungeonDefinition definition : all) {
            items.add(entry(definition));
        }
        return items;
    }

    private MenuItem entry(DungeonDefinition definition) {
        return MenuItem.clickable(icon(definition), event -> {
            // SHIFT_RIGHT also counts as a right click, so it must be checked before isRightClick
            // or it would cycle the difficulty instead of opening the leaderboard.
            if (event.getClick() == ClickType.SHIFT_RIGHT) {
                new DungeonLeaderboardMenu(viewer, definition, selected, dungeons, messages, configs).open();
                return;
            }
            // A plain right click behaves exactly like the compass.
            if (event.getClick().isRightClick()) {
                cycleDifficulty();
                playClick();
                refresh();
                return;
            }

            // Close the menu before starting the run.
            viewer.closeInventory();
            // The run starts at the difficulty selected at click time, with the viewer's current
            // party group.
            dungeons.begin(definition, selected, parties.groupOf(viewer), viewer);
        });
    }

    /** The dungeon's card for the current difficulty. */
    private ItemStack icon(DungeonDefinition definition) {
        // Only ALLOWED counts as open; any other verdict gives a grey dye icon, no glow, and the
        // status key from statusKeyFor.
        DungeonService.Entry entry = dungeons.canEnter(definition, selected, parties.groupOf(viewer));
        boolean entryOpen = entry == DungeonService.Entry.ALLOWED;

        // A time limit of zero or less shows the infinity sign, otherwise the formatted duration.
        // party reads like "2-4" for a minimum of 2 and a maximum of 4, and arenas like "1/3" for
        // one free arena out of three.
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("dungeon", definition.displayName())
                .withMarkup("difficulty", selected.coloredName())
                .with("level", definition.requiredLevelFor(selected))
                .with("your_level", profile.level())
                .with("lives", definition.livesFor(selected))
                .with("time", definition.timeLimitFor(selected) <= 0 ? "\u221e"
                        : Numbers.duration(definition.timeLimitFor(selected)))
                .with("stages", definition.stageCount())
                .with("party", definition.minimumPartySize() + "-" + definition.maximumPartySize())
                .with("arenas", dungeons.freeArenas(definition) + "/" + definition.arenas().size())
                .build();

        // The lore is the description, a blank line, the configured entry lore, a blank line, the
        // status and the hint. All of it is parsed with the same placeholders, so the description
        // can use them too.
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(
                messagesConfig.getStringList("menus.dungeons.entry-lore"), placeholders));
        lore.add(Component.empty());
        lore.add(messages.parse(messagesConfig.getString(
                entryOpen ? "menus.dungeons.status.available"
                        : statusKeyFor(entry),
                "<red>Locked"), placeholders));
        lore.add(messages.parse(messagesConfig.getString(
                "menus.dungeons.hint", "<dark_gray>Right click to change difficulty"), placeholders));

        return ItemBuilder.of(entryOpen ? definition.icon() : Material.GRAY_DYE)
                .name(messages.parse(
                        messagesConfig.getString("menus.dungeons.entry-name",
                                "<dungeon> <dark_gray>(<difficulty><dark_gray>)"), placeholders))
                .lore(lore)
                .glow(entryOpen)
                .hideAttributes()
                .build();
    }

    /** Maps an entry verdict to the message key explaining it. */
    private String statusKeyFor(DungeonService.Entry entry) {
        // Any verdict not listed here falls through to the generic locked key.
        return switch (entry) {
            case LEVEL_TOO_LOW -> "menus.dungeons.status.level";
            case NO_FREE_ARENA -> "menus.dungeons.status.busy";
            case DIFFICULTY_UNSUPPORTED -> "menus.dungeons.status.difficulty";
            case PARTY_TOO_SMALL -> "menus.dungeons.status.party";
            case ALREADY_IN_RUN -> "menus.dungeons.status.in-run";
            default -> "menus.dungeons.status.locked";
        };
    }
}
