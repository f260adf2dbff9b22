/*
 * Keeps waiting lists of players per dungeon and difficulty, and starts a run once enough online
 * players wait and an arena is free. Two maps stay in step: queues maps each key to an ordered set
 * of player ids, and memberships maps each player to the single key they wait on. A join passes
 * checks, and for dungeons with a cooldown it first looks up the last clear asynchronously, then
 * enqueues. Each enqueue and each tick of the timer set up in start() runs match. Offline players
 * are pruned from both maps whenever a queue is scanned, and stop() cancels the timer and empties
 * both maps.
 */
package com.garvevel.dungeon;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Numbers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class DungeonQueueService implements Service, Reloadable {
    /**
     * Record equality makes every join with the same id and difficulty share one queue.
     */
    private record QueueKey(String dungeonId, DungeonDifficulty difficulty) {}

    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final DungeonService dungeons;
    /**
     * Insertion order means match scans queues in creation order and fills parties from the
     * earliest joiners.
     */
    private final Map<QueueKey, Set<UUID>> queues = new LinkedHashMap<>();
    private final Map<UUID, QueueKey> memberships = new LinkedHashMap<>();
    /**
     * Repeating match task; null before start() and after stop().
     */
    private BukkitTask ticker;
    private long matchIntervalTicks = 40L;
    private boolean announceQueuePosition = true;

    public DungeonQueueService(ConfigService configs, MessageService messages, TaskService tasks, DungeonService dungeons) {
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.dungeons = dungeons;
    }

    @Override
    public void start() {
        // Config is read first so the timer gets the configured interval; a later reload updates
        // the field but does not reschedule the running timer.
        reload();
        ticker = tasks.timer(this::match, matchIntervalTicks, matchIntervalTicks);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("dungeons.yml");
        // Floored at 10 ticks: a configured 5 becomes 10, and a missing key gives 40.
        matchIntervalTicks = Math.max(10L, config.getLong("queue.match-interval-ticks", 40L));
        announceQueuePosition = config.getBoolean("queue.announce-position", true);
    }

    public boolean join(Player player, DungeonDefinition definition, DungeonDifficulty difficulty) {
        UUID playerId = player.getUniqueId();
        // Checks run in this order, so a player already inside gets that message even if also
        // queued.
        if (dungeons.isInDungeon(playerId)) { messages.send(player, "dungeon.already-inside"); return false; }
        if (memberships.containsKey(playerId)) { messages.send(player, "dungeon.already-queued"); return false; }
        if (!definition.supports(difficulty)) { messages.send(player, "dungeon.difficulty-unsupported"); return false; }
        // Returns true before the cooldown lookup finishes, so the player may still be turned away
        // later with the cooldown message, or as already queued or inside.
        if (definition.cooldownSeconds() > 0L) { checkCooldownThenQueue(player, definition, difficulty); return true; }
        enqueue(player, definition, difficulty);
        return true;
    }

    private void checkCooldownThenQueue(Player player, DungeonDefinition definition, DungeonDifficulty difficulty) {
        // The database lookup is supplied asynchronously and its result handed to the callback
        // through thenSync; an SQLException yields 0, which is read as no recorded clear, so the
        // player is queued.
        tasks.thenSync(tasks.supplyAsync(() -> { try { return dungeons.repository().lastClearAt(player.getUniqueId(), definition.id()); } catch (SQLException exception) { return 0L; } }), lastClear -> {
            // A player who logged off during the lookup is dropped without a message.
            if (!player.isOnline()) return;
            // Another join may have queued the player, or started their run, while the lookup ran.
            if (dungeons.isInDungeon(player.getUniqueId())) { messages.send(player, "dungeon.already-inside"); return; }
            if (memberships.containsKey(player.getUniqueId())) { messages.send(player, "dungeon.already-queued"); return; }
            // Example: last clear 1000 s ago with a 3600 s cooldown gives remaining 2600, so the
            // cooldown message is sent; a lastClear of 0 skips the check.
            long elapsed = (System.currentTimeMillis() - lastClear) / 1000L;
            long remaining = definition.cooldownSeconds() - elapsed;
            if (lastClear > 0L && remaining > 0L) { messages.send(player, "dungeon.on-cooldown", Placeholders.create().withMarkup("dungeon", definition.displayName()).with("time", Numbers.duration(remaining)).build()); return; }
            enqueue(player, definition, difficulty);
        });
    }

    private void enqueue(Player player, DungeonDefinition definition, DungeonDifficulty difficulty) {
        UUID playerId = player.getUniqueId();
        QueueKey key = new QueueKey(definition.id(), difficulty);
        // The set for a key is created on its first join.
        Set<UUID> queue = queues.computeIfAbsent(key, ignored -> new LinkedHashSet<>());
        queue.add(playerId);
        memberships.put(playerId, key);
        // The reported size already includes this player.
        if (announceQueuePosition) messages.send(player, "dungeon.queued", Placeholders.create().withMarkup("dungeon", definition.displayName()).withMarkup("difficulty", difficulty.coloredName()).with("size", queue.size()).with("needed", definition.minimumPartySize()).build());
        // Matches immediately rather than waiting for the next tick.
        match();
    }

    public boolean leave(Player player) {
        QueueKey key = memberships.remove(player.getUniqueId());
        if (key == null) return false;
        Set<UUID> queue = queues.get(key);
        // Empty queues are removed so match can return early when nothing is waiting.
        if (queue != null) { queue.remove(player.getUniqueId()); if (queue.isEmpty()) queues.remove(key); }
        messages.send(player, "dungeon.left-queue");
        return true;
    }

    public boolean isQueued(UUID playerId) { return memberships.containsKey(playerId); }

    public int queueSize(String dungeonId, DungeonDifficulty difficulty) {
        Set<UUID> queue = queues.get(new QueueKey(dungeonId.toLowerCase(Locale.ROOT), difficulty));
        return queue == null ? 0 : queue.size();
    }

    public Optional<String> queuedFor(UUID playerId) {
        QueueKey key = memberships.get(playerId);
        // Label is the dungeon id followed by the difficulty's display name in parentheses.
        return key == null ? Optional.empty() : Optional.of(key.dungeonId() + " (" + key.difficulty().displayName() + ")");
    }

    private void match() {
        if (queues.isEmpty()) return;
        // Iterates a copy because the loop removes keys from queues, which would break iteration
        // over the live map.
        for (Map.Entry<QueueKey, Set<UUID>> entry : List.copyOf(queues.entrySet())) {
            QueueKey key = entry.getKey();
            DungeonDefinition definition = dungeons.byId(key.dungeonId()).orElse(null);
            // The dungeon id no longer resolves, so its whole queue and every member's membership
            // are dropped silently.
            if (definition == null) { entry.getValue().forEach(memberships::remove); queues.remove(key); continue; }
            List<Player> candidates = onlineMembers(entry.getValue());
            // Example: minimum 3 with 2 online leaves the queue waiting for the next run.
            if (candidates.size() < definition.minimumPartySize()) continue;
            if (dungeons.freeArenas(definition) <= 0) continue;
            // Example: 7 online with a maximum of 5 takes the first 5 by join order; the other 2
            // stay queued.
            List<Player> party = candidates.subList(0, Math.min(candidates.size(), definition.maximumPartySize()));
            List<Player> selected = new ArrayList<>(party);
            dungeons.start(definition, key.difficulty(), selected).ifPresent(instance -> {
                // Dequeue only once the party actually entered an instance, so a failed start leaves
                // them queued to match again on the next run.
                for (Player player : selected) { memberships.remove(player.getUniqueId()); entry.getValue().remove(player.getUniqueId()); }
                if (entry.getValue().isEmpty()) queues.remove(key);
            });
        }
    }

    /**
     * Mutates the given set: offline ids are removed from it and from memberships. It iterates a
     * copy so those removals are allowed.
     */
    private List<Player> onlineMembers(Set<UUID> ids) {
        List<Player> online = new ArrayList<>(ids.size());
        for (UUID playerId : List.copyOf(ids)) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) online.add(player);
            else { ids.remove(playerId); memberships.remove(playerId); }
        }
        return online;
    }

    /**
     * Starts with whoever is online in the caller's queue, skipping the minimum party size and
     * free-arena checks; returns true only if start yields an instance.
     */
    public boolean forceStart(Player player) {
        QueueKey key = memberships.get(player.getUniqueId());
        if (key == null) { messages.send(player, "dungeon.not-queued"); return false; }
        DungeonDefinition definition = dungeons.byId(key.dungeonId()).orElse(null);
        if (definition == null) return false;
        Set<UUID> queue = queues.getOrDefault(key, Set.of());
        // Passing a copy means offline ids are dropped from the copy and memberships, not from the
        // live queue set.
        List<Player> party = onlineMembers(new LinkedHashSet<>(queue));
        if (party.isEmpty()) return false;
        List<Player> selected = new ArrayList<>(party.subList(0, Math.min(party.size(), definition.maximumPartySize())));
        return dungeons.start(definition, key.difficulty(), selected).map(instance -> {
            // The live set is looked up again because it may have been removed from queues
            // meanwhile.
            for (Player member : selected) { memberships.remove(member.getUniqueId()); Set<UUID> live = queues.get(key); if (live != null) live.remove(member.getUniqueId()); }
            return true;
        }).orElse(false);
    }

    @Override
    public void stop() {
        // Cancelling first stops match from running against the maps as they are cleared.
        if (ticker != null) { ticker.cancel(); ticker = null; }
        queues.clear();
        memberships.clear();
    }
}
