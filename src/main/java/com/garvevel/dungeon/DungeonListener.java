package com.garvevel.dungeon;

import com.garvevel.api.event.BossDefeatEvent;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Drives runs from world events: the last wave mob's death or the stage boss's
 * defeat completes a stage, a member's death spends a shared life, dead members
 * respawn at the checkpoint, and a quitting member leaves the run.
 */
public final class DungeonListener implements Listener, Service {

    private final Plugin plugin;
    private final MessageService messages;
    private final TaskService tasks;
    private final DungeonService dungeons;
    /** Entry locations of players whose death ended their run, used as their respawn point. */
    private final Map<UUID, Location> returnOnRespawn = new HashMap<>();

    public DungeonListener(Plugin plugin, MessageService messages, TaskService tasks, DungeonService dungeons) {
        this.plugin = plugin;
        this.messages = messages;
        this.tasks = tasks;
        this.dungeons = dungeons;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** A wave stage completes when the last mob it spawned dies. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        String tag = entity.getPersistentDataContainer().get(dungeons.instanceKey(), PersistentDataType.STRING);
        if (tag == null) {
            return;
        }
        DungeonInstance run;
        try {
            run = dungeons.runById(UUID.fromString(tag)).orElse(null);
        } catch (IllegalArgumentException exception) {
            return;
        }
        // The stage boss carries the same tag but is not tracked, so it never counts here.
        if (run != null && run.untrackMob(entity.getUniqueId()) && run.isLive()
                && run.currentStage() != null && run.currentStage().isWave() && run.remainingMobs() == 0) {
            dungeons.completeStage(run);
        }
    }

    /**
     * A boss stage completes when its boss is defeated. The event fires before the boss service
     * has cleaned up, so the id is cleared now and the stage completes a tick later.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBossDefeat(BossDefeatEvent event) {
        UUID bossId = event.instance().entityId();
        for (DungeonInstance run : dungeons.activeRuns()) {
            if (bossId.equals(run.activeBossEntityId())) {
                run.activeBossEntityId(null);
                tasks.later(() -> dungeons.completeStage(run), 1L);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        DungeonInstance run = dungeons.runOf(player.getUniqueId()).orElse(null);
        if (run == null) {
            return;
        }
        Location entry = run.entryLocation(player.getUniqueId());
        // A death that ends the run sends the player back where close() would have, on respawn.
        if (!dungeons.handleDeath(run, player) && run.definition().returnOnFailure() && entry != null) {
            returnOnRespawn.put(player.getUniqueId(), entry);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        DungeonInstance run = dungeons.runOf(player.getUniqueId()).orElse(null);
        Location back = returnOnRespawn.remove(player.getUniqueId());
        if (run != null && run.isLive()) {
            Location checkpoint = run.checkpoint();
            if (checkpoint.getWorld() != null) {
                event.setRespawnLocation(checkpoint);
                messages.send(player, "dungeon.respawned", Placeholders.create()
                        .withMarkup("dungeon", run.definition().displayName())
                        .with("lives", run.livesRemaining()).build());
            }
        } else if (back != null && back.getWorld() != null) {
            event.setRespawnLocation(back);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        returnOnRespawn.remove(event.getPlayer().getUniqueId());
        dungeons.leave(event.getPlayer());
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
        returnOnRespawn.clear();
    }
}
