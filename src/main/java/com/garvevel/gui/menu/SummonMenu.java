/*
 * Shows a paginated list of the viewer's active summon sessions, one icon per session, plus a
 * button that recalls everything. decorate draws the recall-all button and entries builds the
 * session icons. Every click handler ends with refresh, so the menu is rebuilt from the current
 * sessions. A session's behaviour is read from its first loaded entity and, when cycled, written
 * to every loaded entity in the order of the array in cycleBehavior. Entities are looked up by
 * UUID through Bukkit each time, so ones that cannot be resolved are skipped.
 */
package com.garvevel.gui.menu;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.util.Numbers;
import com.garvevel.entity.BehaviorMode;
import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonSession;
import com.garvevel.gui.ItemBuilder;
import com.garvevel.gui.MenuItem;
import com.garvevel.gui.PaginatedMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Lists everything the player currently has summoned and lets them change its behaviour or recall
 * it. Clicking a summon steps through the AI states.
 */
public final class SummonMenu extends PaginatedMenu {

    /**
     * Reads and sets each entity's behaviour, and despawns the viewer's summons during recall-all.
     */
    private final SummonManager summons;
    /**
     * Provides the viewer's summon sessions, mob definitions and per-session recall.
     */
    private final MobService mobs;
    private final MessageService messages;
    private final ConfigFile messagesConfig;

    public SummonMenu(Player viewer, SummonManager summons, MobService mobs, MessageService messages, ConfigService configs) {
        super(viewer, 5);
        this.summons = summons;
        this.mobs = mobs;
        this.messages = messages;
        this.messagesConfig = configs.get("messages.yml");
    }

    @Override protected Component title() {
        return messages.parse(messagesConfig.getString("menus.summons.title", "<dark_gray>Summons"));
    }

    @Override protected void decorate() {
        // sessions is used only for the lore count; the button goes at size() - 5, which is column
        // 4 of the last row whenever the size is a multiple of nine.
        List<SummonSession> sessions = mobs.sessionsOf(viewer.getUniqueId());
        set(size() - 5, ItemBuilder.of(Material.BARRIER)
                .name(messages.parse(messagesConfig.getString("menus.summons.recall-all", "<red>Recall everything")))
                .lore(messages.parseAll(messagesConfig.getStringList("menus.summons.recall-all-lore"),
                        Placeholders.create()
                                .with("sessions", sessions.size())
                                .with("count", summons.countFor(viewer.getUniqueId()))
                                .build()))
                .build(), event -> {
            // Both recall paths run and their counts are added, so the message reports the total;
            // a total of zero selects summon.none-active instead of summon.recalled.
            int recalled = mobs.recallAll(viewer);
            recalled += summons.despawnAll(viewer.getUniqueId());
            messages.send(viewer, recalled > 0 ? "summon.recalled" : "summon.none-active",
                    Placeholders.of("count", recalled));
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.2f);
            // refresh rebuilds the menu so the emptied list and the new counts show.
            refresh();
        });
    }

    @Override protected List<MenuItem> entries() {
        List<MenuItem> items = new ArrayList<>();
        // now is read once, so every icon in one build works out its remaining time from the same
        // instant.
        long now = System.currentTimeMillis();
        for (SummonSession session : mobs.sessionsOf(viewer.getUniqueId())) {
            items.add(MenuItem.clickable(icon(session, now), event -> {
                // Shift+right recalls the session; every other click type, plain right included,
                // moves it to the next behaviour.
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    mobs.recall(viewer, session);
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.2f);
                } else {
                    cycleBehavior(session);
                    viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
                }
                refresh();
            }));
        }
        return items;
    }

    private void cycleBehavior(SummonSession session) {
        // The order wraps around, so PASSIVE is followed by DEFENSIVE.
        BehaviorMode[] cycle = {
                BehaviorMode.DEFENSIVE, BehaviorMode.AGGRESSIVE,
                BehaviorMode.FOLLOW, BehaviorMode.GUARD, BehaviorMode.PASSIVE
        };
        BehaviorMode current = currentBehavior(session);
        // index stays 0 when the current mode is not in the cycle, which resets an unlisted mode
        // to DEFENSIVE; e.g. GUARD at position 3 gives (3 + 1) % 5 = 4, PASSIVE.
        int index = 0;
        for (int i = 0; i < cycle.length; i++) {
            if (cycle[i] == current) { index = (i + 1) % cycle.length; break; }
        }
        // The new mode is set on each entity Bukkit can resolve, and unresolved IDs are skipped.
        for (UUID entityId : session.entityIds()) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) summons.behavior(entity, cycle[index]);
        }
    }

    private BehaviorMode currentBehavior(SummonSession session) {
        // Only the first loaded entity is read, so a session whose entities differ shows that
        // entity's mode.
        for (UUID entityId : session.entityIds()) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) return summons.behaviorOf(entity);
        }
        // A session with no loaded entity counts as DEFENSIVE, which makes its next cycle step
        // AGGRESSIVE.
        return BehaviorMode.DEFENSIVE;
    }

    private ItemStack icon(SummonSession session, long now) {
        // A mob ID with no definition still renders, with the raw ID as its name and a skeleton
        // skull as its icon.
        MobDefinition definition = mobs.byId(session.mobId()).orElse(null);
        // A negative remaining time is shown as ∞ in the lore.
        long remaining = session.remainingSeconds(now);

        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("mob", definition == null ? session.mobId() : definition.displayName())
                .with("count", session.size())
                .with("behavior", currentBehavior(session).id())
                .with("remaining", remaining < 0 ? "∞" : Numbers.duration(remaining))
                .with("health", Numbers.whole(totalHealth(session)))
                .with("skill", session.skillId().isBlank() ? "-" : session.skillId())
                .build();

        List<Component> lore = new ArrayList<>(messages.parseAll(
                messagesConfig.getStringList("menus.summons.entry-lore"), placeholders));
        lore.add(Component.empty());
        lore.add(messages.parse(messagesConfig.getString("menus.summons.hint",
                "<dark_gray>Click to change behaviour · Shift+right to recall"), placeholders));

        // The stack amount follows the session size, clamped to 1..64; e.g. 0 shows 1 and 100
        // shows 64.
        return ItemBuilder.of(definition == null ? Material.SKELETON_SKULL : definition.icon())
                .name(messages.parse(messagesConfig.getString("menus.summons.entry-name",
                        "<mob> <dark_gray>x<white><count>"), placeholders))
                .amount(Math.max(1, Math.min(64, session.size())))
                .lore(lore).hideAttributes().build();
    }

    private double totalHealth(SummonSession session) {
        double total = 0;
        for (UUID entityId : session.entityIds()) {
            // The pattern match is false both for a null lookup and for a non-living entity, so
            // neither adds to the total.
            if (Bukkit.getEntity(entityId) instanceof LivingEntity living) {
                total += living.getHealth();
            }
        }
        return total;
    }
}
