/*
 * Listens at MONITOR priority for armor, held-slot, hand-swap, inventory-click and pickup events,
 * and each of these handlers queues a stat recalculation for the player one tick later. Repeat
 * events for the same player are merged through pendingRecalculation until that task runs. Armor
 * and held-slot changes also check the newly equipped item against ItemService's use rules and
 * warn the player, at most once per five seconds as tracked in lastNotice. On join, a task 40
 * ticks later takes accessories out of slots beyond the configured count and gives them back.
 * start registers the handlers; stop unregisters them and clears both maps.
 */
package com.garvevel.item;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.StatService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Refreshes equipment stats when inventory state can have changed, and warns players about gear they cannot use. */
public final class EquipmentListener implements Listener, Service {

    /**
     * Compared against differences of System.currentTimeMillis: a warning sent at 1000 suppresses
     * further warnings for that player until 6000.
     */
    private static final long NOTICE_COOLDOWN_MILLIS = 5_000L;

    private final Plugin plugin;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final ItemService items;
    private final EquipmentService equipment;
    private final StatService stats;

    /**
     * Player id to the wall-clock time of their last unusable-item warning; entries are only
     * cleared in stop, not when a player leaves.
     */
    private final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();
    /** Players whose equipment has already been queued for recalculation. */
    private final Map<UUID, Boolean> pendingRecalculation = new ConcurrentHashMap<>();

    public EquipmentListener(
            Plugin plugin,
            MessageService messages,
            TaskService tasks,
            ProfileService profiles,
            ItemService items,
            EquipmentService equipment,
            StatService stats
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.items = items;
        this.equipment = equipment;
        this.stats = stats;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * MONITOR runs after every other priority, so the handlers see the final state of the event
     * and only react to it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onArmorChange(PlayerArmorChangeEvent event) {
        queue(event.getPlayer());
        warnIfUnusable(event.getPlayer(), event.getNewItem());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHeldChange(PlayerItemHeldEvent event) {
        queue(event.getPlayer());
        // The item is read from the inventory at the new hotbar index because the held-item event
        // fires before the main hand actually changes.
        warnIfUnusable(event.getPlayer(), event.getPlayer().getInventory().getItem(event.getNewSlot()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        queue(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            queue(player);
        }
    }

    /**
     * Only pickups that went through trigger a recalculation; the other handlers lack
     * ignoreCancelled, so cancelled clicks and armor changes still queue one.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            queue(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Returns accessories from slots beyond the configured count, two seconds after joining.
        tasks.later(() -> {
            // The profile may not be loaded yet or the player may have left within the 40 ticks;
            // either case skips reconciliation entirely.
            PlayerProfile profile = profiles.find(player).orElse(null);
            if (profile == null || !player.isOnline()) {
                return;
            }
            // Removes from the profile every non-empty accessory in slots from the configured
            // count up to the maximum and returns them, so they must be handed back here or they
            // are lost.
            List<ItemStack> orphaned = equipment.reconcile(profile);
            if (orphaned.isEmpty()) {
                return;
            }
            equipment.returnItems(player, orphaned);
            messages.send(player, "items.accessories-returned", Placeholders.of("count", orphaned.size()));
        }, 40L);
    }

    private void queue(Player player) {
        UUID id = player.getUniqueId();
        // putIfAbsent returns non-null when a task is already scheduled, so three clicks within
        // one tick produce a single recalculation.
        if (pendingRecalculation.putIfAbsent(id, Boolean.TRUE) != null) {
            return;
        }
        tasks.later(() -> {
            // Removing the flag before recalculating lets any event during or after this task
            // schedule a fresh one.
            pendingRecalculation.remove(id);
            // Looked up by id rather than by Player so the task does nothing if the profile is
            // gone by the next tick.
            profiles.find(id).ifPresent(stats::recalculate);
        }, 1L);
    }

    private void warnIfUnusable(Player player, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            return;
        }
        ItemInstance instance = items.inspect(stack).orElse(null);
        if (instance == null) {
            return;
        }
        ItemDefinition definition = items.byId(instance.definitionId()).orElse(null);
        if (definition == null || items.canUse(profile, instance, definition)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = lastNotice.get(player.getUniqueId());
        if (previous != null && now - previous < NOTICE_COOLDOWN_MILLIS) {
            return;
        }
        lastNotice.put(player.getUniqueId(), now);
        // A level shortfall, when level requirements are enforced, picks the level message; any
        // other reason canUse rejected the item is reported with the class message.
        boolean levelFails = items.enforcesLevelRequirement() && profile.level() < instance.itemLevel();
        String key = levelFails ? "items.level-too-low" : "items.wrong-class";
        messages.send(player, key, Placeholders.create()
                .withMarkup("item", definition.displayName())
                .with("level", instance.itemLevel())
                .with("classes", String.join(", ", definition.allowedClasses()))
                .build());
    }

    @Override
    public void stop() {
        // Unregisters this listener's handlers so a later start does not register them twice
        // alongside stale ones.
        HandlerList.unregisterAll(this);
        lastNotice.clear();
        pendingRecalculation.clear();
    }
}
