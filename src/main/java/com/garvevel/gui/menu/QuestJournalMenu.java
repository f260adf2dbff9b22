package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;
import com.garvevel.quest.QuestDefinition;
import com.garvevel.quest.QuestObjective;
import com.garvevel.quest.QuestProgress;
import com.garvevel.quest.QuestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The quest journal: the player's full quest surface on one screen.
 *
 * <p>It shows every registered quest under one of three filters:
 *
 * <ul>
 *   <li><b>Active</b> – your running quests plus anything waiting to be claimed;</li>
 *   <li><b>Available</b> – quests you could start right now;</li>
 *   <li><b>Completed</b> – quests whose rewards you have already claimed.</li>
 * </ul>
 *
 * <p>Each quest renders with its full {@link QuestObjective} breakdown and a status line. Clicking a
 * claimable quest claims it, clicking any other quest tries to accept it; shift-right-clicking abandons it.
 * Hidden objectives are shown as {@code ???} until they surface.
 */
public final class QuestJournalMenu extends PaginatedMenu {

    private final QuestService quests;
    private final MessageService messages;
    private final ConfigService configs;
    private final ConfigFile messagesConfig;

    /**
     * The selected tab lives on this instance only, so it survives refresh() but every newly
     * opened journal starts on Active.
     */
    private Filter filter = Filter.ACTIVE;

    public QuestJournalMenu(Player viewer, QuestService quests, MessageService messages, ConfigService configs) {
        // Row count comes from quests.yml "menu.rows", six when unset.
        super(viewer, configs.get("quests.yml").getInt("menu.rows", 6));
        this.quests = quests;
        this.messages = messages;
        this.configs = configs;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override
    protected Component title() {
        // The title carries the active filter.
        return messages.parse(
                messagesConfig.getString("menus.quests.title", "<dark_gray>Quest Journal <dark_gray>(<yellow><filter><dark_gray>)"),
                Placeholders.of("filter", filter.label));
    }

    @Override
    protected void decorate() {
        header(messages, null, "Track your adventures");
        // The filter toggle lives on the bottom row; clicking it cycles Active → Available → Completed.
        set(size() - 5, ItemBuilder.of(Material.BOOKSHELF)
                .name(messages.parse(messagesConfig.getString("menus.quests.filter.name", "<yellow>Showing: <filter>"),
                        Placeholders.of("filter", filter.label)))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.quests.filter.lore"), Placeholders.create()
                        .with("active", quests.activeCount(viewer.getUniqueId()))
                        .with("maximum", quests.maximumActiveQuests())
                        .build()))
                .build(), event -> {
                    // The filter must change before refresh() so the redraw lists the new tab.
                    filter = filter.next();
                    playClick();
                    refresh();
                });
    }

    @Override
    protected List<MenuItem> entries() {
        List<MenuItem> items = new ArrayList<>();
        for (QuestDefinition definition : quests.all()) {
            // A quest the viewer never started has no progress; null stands for that state in
            // every helper below.
            QuestProgress progress = quests.progressOf(viewer.getUniqueId(), definition.id()).orElse(null);
            if (!belongsInTab(definition, progress)) {
                continue;
            }
            items.add(entry(definition, progress));
        }
        return items;
    }

    /** Whether a quest should be visible under the currently selected filter tab. */
    private boolean belongsInTab(QuestDefinition definition, QuestProgress progress) {
        return switch (filter) {
            // Completed-but-unclaimed quests stay under Active so their rewards remain reachable
            // from this tab.
            case ACTIVE -> progress != null && (progress.isActive() || progress.isCompleted());
            // Availability comes from the service, not from progress, so this tab calls check()
            // for every registered quest on each redraw.
            case AVAILABLE -> quests.check(viewer, definition) == QuestService.Availability.AVAILABLE;
            case COMPLETED -> progress != null && progress.isClaimed();
        };
    }

    private MenuItem entry(QuestDefinition definition, QuestProgress progress) {
        // The handler captures progress as it was when the card was drawn; each branch that can
        // change state refreshes, so the next click sees current progress.
        return MenuItem.clickable(icon(definition, progress), event -> {
            // Shift-right is tested first, so it tries to abandon even a claimable quest instead
            // of claiming it. The screen only redraws when abandon succeeds.
            if (event.getClick() == ClickType.SHIFT_RIGHT) {
                // Shift-right abandons an in-flight quest.
                if (quests.abandon(viewer, definition)) {
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7F, 1.0F);
                    refresh();
                }
                return;
            }

            if (progress != null && progress.isCompleted()) {
                if (quests.claim(viewer, definition)) {
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.4F);
                }
                // Redraws even when the claim fails, so the card matches whatever state the
                // service now holds.
                refresh();
                return;
            }

            QuestService.Availability verdict = quests.accept(viewer, definition);
            // Any verdict other than AVAILABLE means the quest was not accepted; the message key
            // is chosen per verdict and gets the quest name and required level.
            if (verdict != QuestService.Availability.AVAILABLE) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7F, 1.0F);
                messages.send(viewer, quests.messageKeyFor(verdict), Placeholders.create()
                        .withMarkup("quest", definition.displayName())
                        .with("level", definition.requiredLevel())
                        .build());
            }
            refresh();
        });
    }

    /** Builds a quest card: the description, the entry lore, a live objective breakdown and a status line. */
    private ItemStack icon(QuestDefinition definition, QuestProgress progress) {
        // One resolver set feeds the name, description, entry lore and status line; completions
        // reads 0 without progress.
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("quest", definition.displayName())
                .with("type", definition.type().id())
                .with("level", definition.requiredLevel())
                .with("objectives", definition.objectiveCount())
                .with("completions", progress == null ? 0 : progress.completions())
                .build();

        // Card order: description, blank, entry lore, blank, objectives, blank, status.
        List<Component> lore = new ArrayList<>(messages.parseAll(definition.description(), placeholders));
        lore.add(Component.empty());
        lore.addAll(messages.parseAll(messagesConfig.getStringList("menus.quests.entry-lore"), placeholders));
        lore.add(Component.empty());
        lore.addAll(objectiveLines(definition, progress));
        lore.add(Component.empty());
        // The "<gray>Available" default applies to any unconfigured status key, not just the
        // available one.
        lore.add(messages.parse(messagesConfig.getString(statusKey(definition, progress), "<gray>Available"), placeholders));

        // Material.matchMaterial yields null for an unknown name in "menu.completed-material"; the
        // null check below then falls back to the quest's own icon.
        Material icon = progress != null && progress.isCompleted()
                ? Material.matchMaterial(configs.get("quests.yml").getString("menu.completed-material", "WRITTEN_BOOK"))
                : definition.icon();
        return ItemBuilder.of(icon == null ? definition.icon() : icon)
                .name(messages.parse(messagesConfig.getString("menus.quests.entry-name", "<quest>"), placeholders))
                .lore(lore)
                .glow(progress != null && progress.isCompleted())
                .hideAttributes()
                .build();
    }

    /** One lore line per objective: a separate format when satisfied, a {@code ???} mask when hidden. */
    private List<Component> objectiveLines(QuestDefinition definition, QuestProgress progress) {
        List<Component> lines = new ArrayList<>();
        for (QuestObjective objective : definition.objectives()) {
            // Missing progress counts as 0 for every objective, which also decides whether it is
            // visible yet.
            int current = progress == null ? 0 : progress.progress(objective.index());
            if (!objective.isVisible(current)) {
                // Still hidden from the player: reveal nothing about it.
                lines.add(messages.parse(messagesConfig.getString("menus.quests.objective-hidden", "<dark_gray> • ???")));
                continue;
            }

            boolean done = objective.isSatisfied(current);
            // Both keys share one default format, so a satisfied objective looks like an open one
            // unless "objective-done" is configured.
            lines.add(messages.parse(
                    messagesConfig.getString(done ? "menus.quests.objective-done" : "menus.quests.objective-line",
                            "<dark_gray> • <gray><objective> <white><progress><dark_gray>/<white><required>"),
                    Placeholders.create()
                            .with("objective", describe(objective))
                            .with("progress", current)
                            .with("required", objective.amount())
                            .with("percent", Numbers.percent(objective.fraction(current)))
                            .build()));
        }
        return lines;
    }

    /** Human label for an objective – its configured description, or a generated one from the type/target. */
    private String describe(QuestObjective objective) {
        if (!objective.description().isBlank()) {
            return objective.description();
        }
        // Null or "*" targets read as "anything"; others are lowercased with Locale.ROOT, so
        // "ZOMBIE" becomes "zombie" whatever the server locale.
        String target = objective.target() == null || objective.target().equals("*")
                ? "anything" : objective.target().toLowerCase(Locale.ROOT);
        // A switch expression over the enum must be exhaustive, so a new objective type fails to
        // compile until it gets a label here.
        return switch (objective.type()) {
            case KILL_MOB -> "Kill " + target;
            case KILL_BOSS -> "Defeat " + target;
            case COLLECT_ITEM -> "Collect " + target;
            case CAST_SKILL -> "Cast " + target;
            case CLEAR_DUNGEON -> "Clear " + target;
            // For REACH_LEVEL the objective amount is the level to reach.
            case REACH_LEVEL -> "Reach level " + objective.amount();
            case REACH_LOCATION -> "Travel to the marked place";
            case DEAL_DAMAGE -> "Deal damage";
        };
    }

    /** Chooses the lore key describing the quest's current state in the viewer's journal. */
    private String statusKey(QuestDefinition definition, QuestProgress progress) {
        // Order matters: claimable wins over active, active over claimed, and only quests in none
        // of these states fall through to the availability check.
        if (progress != null && progress.isCompleted()) {
            return "menus.quests.status.claimable";
        }
        if (progress != null && progress.isActive()) {
            return "menus.quests.status.active";
        }
        if (progress != null && progress.isClaimed()) {
            // A claimed repeatable quest shows as waiting for its reset, a one-off one as
            // finished.
            return definition.isRepeatable() ? "menus.quests.status.awaiting-reset" : "menus.quests.status.finished";
        }
        QuestService.Availability verdict = quests.check(viewer, definition);
        return verdict == QuestService.Availability.AVAILABLE
                ? "menus.quests.status.available"
                : "menus.quests.status.locked";
    }

    /** The journal's filter tab. */
    private enum Filter {
        ACTIVE("Active"),
        AVAILABLE("Available"),
        COMPLETED("Completed");

        /**
         * Shown as the <filter> placeholder in the title and on the toggle.
         */
        private final String label;

        Filter(String label) {
            this.label = label;
        }

        /** The next tab in the cycle, wrapping back to the first. */
        Filter next() {
            Filter[] values = values();
            // Adds one and wraps: COMPLETED (ordinal 2) gives (2 + 1) % 3 = 0, ACTIVE. Reordering
            // the constants changes the cycle.
            return values[(ordinal() + 1) % values.length];
        }
    }
}
