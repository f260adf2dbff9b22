package com.garvevel.dungeon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * One live run of a dungeon: its party, state, clocks, shared lives and the
 * mobs and boss it spawned. Created before anyone is teleported, so each
 * member's entry location is taken here.
 */
public final class DungeonInstance {

    private final UUID instanceId = UUID.randomUUID();
    private final DungeonDefinition definition;
    private final DungeonArena arena;
    private final DungeonDifficulty difficulty;
    private final Set<UUID> members = new LinkedHashSet<>();
    /** Kept when a member leaves, so they can still be sent back. */
    private final Map<UUID, Location> entryLocations = new LinkedHashMap<>();
    private final int partySize;
    private final Set<UUID> trackedMobs = new LinkedHashSet<>();

    private DungeonState state = DungeonState.STARTING;
    private int countdown;
    /** Set on the move to RUNNING; 0 while counting down. */
    private long startedAt;
    private long stageStartedAt = System.currentTimeMillis();
    private int stageIndex;
    private int livesRemaining;
    private Location checkpoint;
    private UUID activeBossEntityId;

    public DungeonInstance(DungeonDefinition definition, DungeonArena arena, DungeonDifficulty difficulty,
                           List<Player> party) {
        this.definition = definition;
        this.arena = arena;
        this.difficulty = difficulty;
        for (Player player : party) {
            members.add(player.getUniqueId());
            entryLocations.put(player.getUniqueId(), player.getLocation().clone());
        }
        this.partySize = members.size();
        this.countdown = definition.countdownSeconds();
        this.livesRemaining = definition.livesFor(difficulty);
    }

    public UUID instanceId() {
        return instanceId;
    }

    public DungeonDefinition definition() {
        return definition;
    }

    public DungeonArena arena() {
        return arena;
    }

    public DungeonDifficulty difficulty() {
        return difficulty;
    }

    // ---- members ----

    public List<UUID> memberIds() {
        return List.copyOf(members);
    }

    public List<Player> onlineMembers() {
        List<Player> online = new ArrayList<>();
        for (UUID id : members) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }

    public Location entryLocation(UUID playerId) {
        Location location = entryLocations.get(playerId);
        return location == null ? null : location.clone();
    }

    /** No member is online, whether they left or disconnected. */
    public boolean isEmpty() {
        return onlineMembers().isEmpty();
    }

    /** Party size when the run started. */
    public int partySize() {
        return partySize;
    }

    // ---- state and clocks ----

    public DungeonState state() {
        return state;
    }

    public boolean isLive() {
        return state.isLive();
    }

    /**
     * Moves the run to the next state when the move is allowed: STARTING to RUNNING, a live state
     * to COMPLETED or FAILED, and a finished result to CLOSING. Returns whether the move happened.
     */
    public boolean transition(DungeonState next) {
        boolean allowed = switch (next) {
            case RUNNING -> state == DungeonState.STARTING;
            case COMPLETED, FAILED -> state.isLive();
            case CLOSING -> state == DungeonState.COMPLETED || state == DungeonState.FAILED;
            default -> false;
        };
        if (!allowed) {
            return false;
        }
        if (next == DungeonState.RUNNING) {
            startedAt = System.currentTimeMillis();
        }
        state = next;
        return true;
    }

    /** Counts the start countdown down by one second and returns the seconds left. */
    public int tickCountdown() {
        return --countdown;
    }

    public void resetStageTimer() {
        stageStartedAt = System.currentTimeMillis();
    }

    public long secondsInStage() {
        return (System.currentTimeMillis() - stageStartedAt) / 1000L;
    }

    /** Time since the countdown ended; 0 while it is still running. */
    public long elapsedMillis() {
        return startedAt == 0L ? 0L : System.currentTimeMillis() - startedAt;
    }

    public long elapsedSeconds() {
        return elapsedMillis() / 1000L;
    }

    /** Seconds left in the time limit, or -1 when the run has none. */
    public long remainingSeconds() {
        int limit = definition.timeLimitFor(difficulty);
        return limit <= 0 ? -1L : Math.max(0L, limit - elapsedSeconds());
    }

    public boolean isOutOfTime() {
        int limit = definition.timeLimitFor(difficulty);
        return limit > 0 && elapsedSeconds() >= limit;
    }

    // ---- stages ----

    public int stageIndex() {
        return stageIndex;
    }

    public DungeonStage currentStage() {
        return stageIndex >= 0 && stageIndex < definition.stageCount() ? definition.stages().get(stageIndex) : null;
    }

    public boolean isFinalStage() {
        return stageIndex >= definition.stageCount() - 1;
    }

    public DungeonStage advanceStage() {
        stageIndex++;
        resetStageTimer();
        return currentStage();
    }

    public void checkpoint(Location checkpoint) {
        this.checkpoint = checkpoint == null ? null : checkpoint.clone();
    }

    /** Where dead members respawn: the last checkpoint reached, else the arena entrance. */
    public Location checkpoint() {
        return checkpoint == null ? arena.entrance() : checkpoint.clone();
    }

    // ---- lives ----

    /** Spends one shared life and returns how many are left. */
    public int consumeLife() {
        return --livesRemaining;
    }

    public int livesRemaining() {
        return livesRemaining;
    }

    // ---- mobs and boss ----

    public void trackMob(UUID entityId) {
        trackedMobs.add(entityId);
    }

    /** Stops tracking a wave mob; returns whether it was tracked. */
    public boolean untrackMob(UUID entityId) {
        return trackedMobs.remove(entityId);
    }

    public List<UUID> trackedMobs() {
        return List.copyOf(trackedMobs);
    }

    /** Tracked mobs that still exist in the world and are not dead. */
    public int remainingMobs() {
        int alive = 0;
        for (UUID id : trackedMobs) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && !entity.isDead()) {
                alive++;
            }
        }
        return alive;
    }

    public UUID activeBossEntityId() {
        return activeBossEntityId;
    }

    public void activeBossEntityId(UUID activeBossEntityId) {
        this.activeBossEntityId = activeBossEntityId;
    }
}
