/*
 * Keeps each tagged player's expiry time in a concurrent map that tag writes, isTagged reads and a
 * once-a-second timer sweeps. start loads the settings and schedules that sweep; reload re-reads
 * the duration and regeneration factor without touching existing tags, so a new duration applies
 * only to later tags. stop cancels the timer and forgets every tag.
 */
package com.garvevel.combat;

import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combat tags: a player hit in PvP stays tagged for a while, which slows their regeneration.
 * A ticker expires the tags and tells the players.
 */
public final class CombatTagService implements Service, Reloadable {

    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    /** Player id to the epoch millisecond the tag runs out. */
    private final Map<UUID, Long> tags = new ConcurrentHashMap<>();
    /**
     * Defaults used until reload reads the config; a duration of 0 or less turns tagging off
     * entirely.
     */
    private long durationMillis = 15_000L;
    private double regenerationMultiplier = 0.5D;
    private BukkitTask ticker;

    public CombatTagService(ConfigService configs, MessageService messages, TaskService tasks) {
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
    }

    @Override
    public void start() {
        reload();
        ticker = tasks.timer(this::expire, 20L, 20L);
    }

    @Override
    public void reload() {
        // Negative seconds clamp to 0, which makes tag return at once; 15 seconds gives 15000
        // milliseconds.
        durationMillis = Math.max(0L, configs.main().getLong("combat.tag.duration-seconds", 15)) * 1000L;
        regenerationMultiplier = configs.main().getDouble("combat.tag.regeneration-multiplier", 0.5D);
    }

    public boolean isTagged(UUID playerId) {
        // Compared with the clock here, so a tag that has run out already counts as untagged
        // before the sweep removes it.
        Long until = playerId == null ? null : tags.get(playerId);
        return until != null && until > System.currentTimeMillis();
    }

    public boolean isTagged(Player player) {
        return player != null && isTagged(player.getUniqueId());
    }

    /** The regeneration factor while tagged; 0 or less stops regeneration. */
    public double regenerationMultiplier() {
        return regenerationMultiplier;
    }

    /** Tags or re-tags the player; the opponent may be null. */
    public void tag(Player player, Entity opponent) {
        if (player == null || durationMillis <= 0) {
            return;
        }
        // Read before the put so only a player who was not already tagged gets the message; a
        // re-tag silently pushes the expiry out to now plus the duration.
        boolean fresh = !isTagged(player);
        tags.put(player.getUniqueId(), System.currentTimeMillis() + durationMillis);
        if (fresh) {
            // A null opponent is shown as "?" in the message.
            messages.send(player, "combat.tagged", Placeholders.create()
                    .with("seconds", durationMillis / 1000L)
                    .with("opponent", opponent == null ? "?" : opponent.getName())
                    .build());
        }
    }

    /**
     * Removes without sending the untagged message that the sweep sends.
     */
    public void clear(UUID playerId) {
        tags.remove(playerId);
    }

    private void expire() {
        long now = System.currentTimeMillis();
        // The ConcurrentHashMap iterator tolerates tags added during the sweep and supports
        // remove.
        Iterator<Map.Entry<UUID, Long>> entries = tags.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Long> entry = entries.next();
            // An entry expires once its time is at or before now, matching isTagged's strict
            // greater-than check.
            if (entry.getValue() > now) {
                continue;
            }
            entries.remove();
            // The entry is removed even when the player is offline; only online players are told.
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                messages.send(player, "combat.untagged");
            }
        }
    }

    @Override
    public void stop() {
        // Guarded so stop called without a prior start, or called twice, does not fail.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        tags.clear();
    }
}
