package com.garvevel.quest;

import com.garvevel.api.event.BossDefeatEvent;
import com.garvevel.api.event.DungeonCompleteEvent;
import com.garvevel.api.event.LevelUpEvent;
import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.api.event.RPGDamageEvent;
import com.garvevel.api.event.SkillCastEvent;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.item.ItemInstance;
import com.garvevel.item.ItemService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Connects the quest engine to play: loads a journal once the joining player's
 * profile is loaded (the load ends by granting auto-accepted quests), grants them
 * again on a level gained, unloads the journal on quit, and feeds
 * {@link QuestService#track} for every objective type from the events that
 * carry it. Damage is summed and locations are sampled once a second, so
 * neither writes on every hit or step.
 */
public final class QuestListener implements Listener, Service {

    private final Plugin plugin;
    private final TaskService tasks;
    private final QuestService quests;
    private final ItemService items;
    /** Player → victim type → damage dealt since the last flush. */
    private final Map<UUID, Map<String, Double>> pendingDamage = new HashMap<>();
    private BukkitTask sampler;

    public QuestListener(Plugin plugin, TaskService tasks, QuestService quests, ItemService items) {
        this.plugin = plugin;
        this.tasks = tasks;
        this.quests = quests;
        this.items = items;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        sampler = tasks.timer(this::sample, 20L, 20L);
    }

    // ---- journals and auto-accept ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        flushDamage(player.getUniqueId());
        quests.unloadJournal(player.getUniqueId());
    }

    /**
     * A joining player's journal is loaded once their profile is in: both load off the main
     * thread, and the auto-accept pass that ends the journal load needs the profile's level and
     * class. Granting on the profile event instead could run before the journal is installed and
     * overwrite saved progress of an auto-accepted quest.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProfileLoaded(ProfileLoadedEvent event) {
        quests.loadJournal(event.profile().uniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLevelUp(LevelUpEvent event) {
        Player player = Bukkit.getPlayer(event.profile().uniqueId());
        if (player == null) {
            return;
        }
        quests.track(player, ObjectiveType.REACH_LEVEL, "*", event.newLevel());
        quests.grantAutoAccepted(player.getUniqueId());
    }

    // ---- objectives ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKill(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            quests.track(killer, ObjectiveType.KILL_MOB, typeId(event.getEntity().getType().name()), 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBossDefeat(BossDefeatEvent event) {
        String bossId = event.instance().definition().id();
        for (Player player : event.participants()) {
            quests.track(player, ObjectiveType.KILL_BOSS, bossId, 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDungeonComplete(DungeonCompleteEvent event) {
        if (!event.isSuccessful()) {
            return;
        }
        String dungeonId = event.instance().definition().id();
        for (Player player : event.participants()) {
            quests.track(player, ObjectiveType.CLEAR_DUNGEON, dungeonId, 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSkillCast(SkillCastEvent event) {
        quests.track(event.caster(), ObjectiveType.CAST_SKILL, event.skillId(), 1);
    }

    /** Items from items.yml count by their id, anything else by its material name. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack stack = event.getItem().getItemStack();
        String id = items.inspect(stack).map(ItemInstance::definitionId)
                .orElse(typeId(stack.getType().name()));
        quests.track(player, ObjectiveType.COLLECT_ITEM, id, stack.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(RPGDamageEvent event) {
        if (!(event.context().attacker() instanceof Player attacker) || event.context().victim() == null) {
            return;
        }
        String victim = typeId(event.context().victim().getType().name());
        pendingDamage.computeIfAbsent(attacker.getUniqueId(), key -> new HashMap<>())
                .merge(victim, event.context().finalDamage(), Double::sum);
    }

    /** Once a second: pays out summed damage and reports every online player's position. */
    private void sample() {
        for (UUID playerId : Map.copyOf(pendingDamage).keySet()) {
            flushDamage(playerId);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (at.getWorld() == null) {
                continue;
            }
            quests.track(player, ObjectiveType.REACH_LOCATION, at.getWorld().getName() + "," + at.getX() + ","
                    + at.getY() + "," + at.getZ(), 1);
        }
    }

    private void flushDamage(UUID playerId) {
        Map<String, Double> dealt = pendingDamage.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (dealt == null || player == null) {
            return;
        }
        dealt.forEach((victim, damage) -> {
            int amount = (int) Math.round(damage);
            if (amount > 0) {
                quests.track(player, ObjectiveType.DEAL_DAMAGE, victim, amount);
            }
        });
    }

    private static String typeId(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public void stop() {
        if (sampler != null) {
            sampler.cancel();
            sampler = null;
        }
        HandlerList.unregisterAll(this);
        pendingDamage.clear();
    }
}
