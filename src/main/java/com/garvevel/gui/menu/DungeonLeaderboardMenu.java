/*
 * Shows one dungeon's best completion times at one difficulty. On open the menu is drawn at once
 * with a loading clock, then up to ten entries are requested from the dungeon service. The
 * callback stores them, sets loaded and redraws for a viewer who is still online. build then picks
 * one of three states: loading, empty, or filled. When filled, places one to three go on the
 * podium slots and places four to ten fill the row from slot 28. entryIcon and formatTime turn
 * each entry into its item.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.dungeon.DungeonDefinition;
import com.garvevel.dungeon.DungeonDifficulty;
import com.garvevel.dungeon.DungeonRepository;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.Menu;
import com.garvevel.gui.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The best completion times: the top ten, a podium, and the plain list below it. */
public final class DungeonLeaderboardMenu extends Menu {

    /** The three podium slots for places one to three. */
    private static final int[] PODIUM = {13, 21, 23};

    private final DungeonDefinition definition;
    private final DungeonDifficulty difficulty;
    private final DungeonService dungeons;
    private final MessageService messages;
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    /**
     * board is only read as real data once loaded is true; until then build shows the loading
     * clock rather than the empty message, even though the list is empty in both cases.
     */
    private List<DungeonRepository.BoardEntry> board = List.of();
    private boolean loaded;

    /**
     * @param definition the dungeon whose board this is
     * @param difficulty the one board in view
     * @param dungeons   read service
     * @param messages   formatter
     * @param configs    for the language file
     */
    public DungeonLeaderboardMenu(
            Player viewer,
            DungeonDefinition definition,
            DungeonDifficulty difficulty,
            DungeonService dungeons,
            MessageService messages,
            ConfigService configs
    ) {
        super(viewer, 5);
        this.definition = definition;
        this.difficulty = difficulty;
        this.dungeons = dungeons;
        this.messages = messages;
        this.configs = configs;
        // The language file is fetched once here and every title, name and lore lookup reads from
        // it, each with an inline default for a missing key.
        this.messagesConfig = configs.get("messages.yml");
    }

    /** {@inheritDoc} */
    @Override
    protected Component title() {
        return messages.parse(
                messagesConfig.getString("menus.leaderboard.title",
                        "<dark_gray><dungeon> <dark_gray>\u00b7 <difficulty>"),
                Placeholders.create()
                        .withMarkup("dungeon", definition.displayName())
                        .withMarkup("difficulty", difficulty.coloredName())
                        .build()
        );
    }

    /** {@inheritDoc} */
    @Override
    public void open() {
        // super.open() comes first so the viewer sees the loading state straight away; the loaded
        // flag means reopening this same instance reuses the fetched board instead of requesting
        // it again.
        super.open();
        if (!loaded) {
            load();
        }
    }

    private void load() {
        // The limit of ten matches the slots build fills (three podium plus seven listed); the
        // online check skips redrawing for a viewer who has left.
        dungeons.loadLeaderboard(definition.id(), difficulty, 10, entries -> {
            board = entries;
            loaded = true;
            if (viewer.isOnline()) {
                refresh();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void build() {
        footer(messages, null);

        // About the dungeon, and the board's state at a glance.
        set(4, MenuItem.display(ItemBuilder.of(definition.icon())
                .name(messages.parse("<dungeon>", Placeholders.create()
                        .withMarkup("dungeon", definition.displayName()).build()))
                .lore(messages.parseAll(
                        messagesConfig.getStringList("menus.leaderboard.header-lore"),
                        Placeholders.create()
                                .withMarkup("difficulty", difficulty.coloredName())
                                .with("entries", board.size())
                                .build()
                ))
                .hideAttributes()
                .build()
        ));

        // Returning here leaves the board area empty apart from the clock; the header above still
        // renders, with entries showing 0.
        if (!loaded) {
            set(22, MenuItem.display(ItemBuilder.of(Material.CLOCK)
                    .name(messages.parse(messagesConfig.getString(
                            "menus.leaderboard.loading", "<gray>Loading...")))
                    .build()));
            return;
        }

        // Only reached after loading, so an empty list here really means no recorded clears.
        if (board.isEmpty()) {
            set(22, MenuItem.display(ItemBuilder.of(Material.BARRIER)
                    .name(messages.parse(messagesConfig.getString(
                            "menus.leaderboard.empty", "<gray>No clears recorded yet.")))
                    .build()));
            return;
        }

        // Places one to three get the podium; the rest are listed below.
        for (int rank = 0; rank < Math.min(3, board.size()); rank++) {
            set(PODIUM[rank], MenuItem.display(entryIcon(rank, board.get(rank), true)));
        }
        // Ranks 3 to 9 (zero-based) map to slots 28 to 34, e.g. rank 5, shown as sixth place,
        // lands in slot 28 + 2 = 30. Both loops cap at the board size, so a short board leaves
        // later slots empty and never indexes past PODIUM or the list.
        for (int rank = 3; rank < Math.min(10, board.size()); rank++) {
            set(28 + (rank - 3), MenuItem.display(entryIcon(rank, board.get(rank), false)));
        }
    }

    /**
     * rank is zero-based and is shown as rank + 1; the same placeholders feed both the name and
     * the lore. The stack amount equals the place, so seventh place shows seven items; the 64 cap
     * is the stack limit and is never reached with ten entries.
     */
    private ItemStack entryIcon(int rank, DungeonRepository.BoardEntry entry, boolean podium) {
        TagResolver[] placeholders = Placeholders.create()
                .with("rank", rank + 1)
                .with("player", entry.name())
                .with("time", formatTime(entry.bestMillis()))
                .with("clears", entry.clears())
                .build();

        List<Component> lore = new ArrayList<>(messages.parseAll(
                messagesConfig.getStringList("menus.leaderboard.entry-lore"), placeholders));

        // The top three get gold, iron and copper ingots; every lower place gets paper.
        Material material = switch (rank) {
            case 0 -> Material.GOLD_INGOT;
            case 1 -> Material.IRON_INGOT;
            case 2 -> Material.COPPER_INGOT;
            default -> Material.PAPER;
        };

        return ItemBuilder.of(material, Math.min(64, rank + 1))
                .name(messages.parse(messagesConfig.getString(
                        "menus.leaderboard.entry-name",
                        "<yellow>#<rank> <white><player>"), placeholders))
                .lore(lore)
                .glow(podium)
                .build();
    }

    /** The time as a duration with tenths of a second. */
    private String formatTime(long millis) {
        // Example: 83456 ms gives 83 seconds and (456) / 100 = 4 tenths, so the result is the
        // formatted 83 seconds followed by ".4"; the remaining hundredths are dropped, not
        // rounded.
        long seconds = millis / 1000L;
        long tenths = (millis % 1000L) / 100L;
        return Numbers.duration(seconds) + "." + tenths;
    }
}
