/*
 * Runs instanced dungeons from entry to cleanup. Definitions are loaded from dungeons.yml into a
 * registry. A party is checked in memory, then against stored cooldowns off the main thread, and
 * then a free arena is claimed and the members are teleported in. A repeating tick moves each live
 * run through its countdown, time limit and interlude checks, while stages spawn tagged mobs or a
 * boss and advance through the public completeStage. Every run ends in finish, which fires the
 * completion event, pays rewards, writes clears and cooldowns asynchronously, and calls close, the
 * step that removes the run, its player bindings and its arena claim that start added.
 */
package com.garvevel.dungeon;

import com.garvevel.api.event.DungeonCompleteEvent;
import com.garvevel.api.event.DungeonStartEvent;
import com.garvevel.boss.BossInstance;
import com.garvevel.boss.BossService;
import com.garvevel.boss.LootTable;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.core.util.Numbers;
import com.garvevel.core.util.Sounds;
import com.garvevel.hook.VaultHook;
import com.garvevel.item.ItemService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.stat.Stat;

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
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the whole dungeon lifecycle: loading the library from configuration,
 * binding players into private {@link DungeonArena arenas}, ticking every run,
 * spawning waves and bosses, handing out deaths, finishing runs and cleaning up
 * the world afterwards.
 *
 * <h2>The tick</h2>
 * One repeating sync task drives everything. Each second it walks the live
 * runs: a countdown ticks down, abandoned or timed-out runs fail, an interlude
 * that has lasted its delay completes, and the final-minute timer is shown.
 *
 * <h2>Public API surface</h2>
 * {@link #byId(String)},
 * {@link #canEnter(DungeonDefinition, DungeonDifficulty, List)},
 * {@link #start(DungeonDefinition, DungeonDifficulty, List)} and
 * {@link #runOf(UUID)} are the entry points for other code.
 */
public final class DungeonService implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final BossService bosses;
    private final ItemService items;
    private final LevelService levels;
    private final VaultHook economy;
    private final DungeonRepository repository;

    /**
     * Enabled definitions keyed by their id, in the order the config lists them; reload rebuilds
     * it from scratch.
     */
    private final Map<String, DungeonDefinition> registry = new LinkedHashMap<>();
    /**
     * Live runs keyed by instance id; close is the only place in this class that removes an entry.
     */
    private final Map<UUID, DungeonInstance> runs = new LinkedHashMap<>();
    /**
     * Maps each bound player to the instance id of their run; canEnter refuses anyone already
     * present, so a player is bound to at most one run through the normal entry path.
     */
    private final Map<UUID, UUID> playerRuns = new LinkedHashMap<>();
    /**
     * Keys of the form dungeonId/arenaId for arenas in use, so two runs of the same dungeon never
     * share an arena.
     */
    private final Set<String> claimedArenas = new LinkedHashSet<>();
    private final DungeonDefinitionLoader loader;

    /**
     * Tag written into the data container of every spawned wave mob and boss, holding the owning
     * run's instance id as a string.
     */
    private final NamespacedKey instanceKey;
    private BukkitTask ticker;
    /**
     * Taken from the announce-completions setting on each reload; decides whether a server-wide
     * broadcast follows a clear.
     */
    private boolean announceCompletions = true;

    public DungeonService(Plugin plugin, ConfigService configs, MessageService messages, TaskService tasks,
                          ProfileService profiles, BossService bosses, ItemService items, LevelService levels,
                          VaultHook economy, DungeonRepository repository) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.bosses = bosses;
        this.items = items;
        this.levels = levels;
        this.economy = economy;
        this.repository = repository;
        this.loader = new DungeonDefinitionLoader(plugin.getLogger());
        this.instanceKey = new NamespacedKey(plugin, "dungeon_instance");
    }

    @Override
    public void start() {
        // Loads definitions before the ticker exists, so the first tick already sees a filled
        // registry.
        reload();
        // The handle is kept so stop can cancel the repeating task; the twenty-tick delay and
        // period give the once-a-second pace the class doc describes.
        ticker = tasks.timer(this::tick, 20L, 20L);
        tasks.async(() -> {
            try {
                // Pruning runs off the main thread; a failure is only logged at FINE and does not
                // block startup.
                repository.pruneCooldowns();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.FINE, "Unable to prune dungeon cooldowns", exception);
            }
        });
    }

    @Override
    public void reload() {
        // Clearing first means a dungeon removed or disabled in the file disappears from the
        // registry; live runs keep the definition object they started with.
        registry.clear();
        ConfigFile file = configs.get("dungeons.yml");
        announceCompletions = file.getBoolean("announce-completions", true);
        ConfigurationSection section = file.section("dungeons");
        for (String id : section.getKeys(false)) {
            DungeonDefinition definition = loader.load(id, section.getConfigurationSection(id));
            // A null result from the loader or a disabled entry is skipped; a later key with the
            // same id would overwrite an earlier one.
            if (definition != null && definition.enabled()) {
                registry.put(definition.id(), definition);
            }
        }
        // Validation only logs warnings and never removes a definition, so a dungeon with a
        // missing boss still loads.
        validate();
        plugin.getLogger().info("Loaded " + registry.size() + " dungeon definition(s).");
    }

    private void validate() {
        for (DungeonDefinition definition : registry.values()) {
            for (DungeonStage stage : definition.stages()) {
                // A boss stage whose boss id is unknown gets a warning here; at run time spawnBoss
                // then fails and skips that stage.
                if (stage.isBoss() && bosses.byId(stage.bossId()).isEmpty()) {
                    plugin.getLogger().warning("Dungeon '" + definition.id() + "' stage '" + stage.name()
                            + "' references unknown boss '" + stage.bossId() + "'; the run would stall.");
                }
            }
        }
    }

    public NamespacedKey instanceKey() {
        return instanceKey;
    }

    // ----------------------------------------------------------------
    // Registry.
    // ----------------------------------------------------------------

    public Optional<DungeonDefinition> byId(String id) {
        // A null id returns empty instead of failing inside the lowercase call.
        if (id == null) {
            return Optional.empty();
        }
        // Lowercasing with Locale.ROOT keeps the lookup independent of the server's default
        // locale.
        return Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<DungeonDefinition> all() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry through it.
        return List.copyOf(registry.values());
    }

    public List<String> ids() {
        return List.copyOf(registry.keySet());
    }

    public DungeonRepository repository() {
        return repository;
    }

    // ----------------------------------------------------------------
    // Runs.
    // ----------------------------------------------------------------

    public boolean isInDungeon(UUID playerId) {
        // True only when the player has a binding and the run it points to still exists in runs.
        return runOf(playerId).isPresent();
    }

    public Optional<DungeonInstance> runOf(UUID playerId) {
        // Two-step lookup; a binding whose run is no longer in runs yields empty rather than null.
        UUID instanceId = playerRuns.get(playerId);
        return instanceId == null ? Optional.empty() : Optional.ofNullable(runs.get(instanceId));
    }

    public Optional<DungeonInstance> runById(UUID instanceId) {
        return Optional.ofNullable(runs.get(instanceId));
    }

    public List<DungeonInstance> activeRuns() {
        // A snapshot copy, so callers may iterate while runs are finished and removed.
        return List.copyOf(runs.values());
    }

    /** Arenas still free for this dungeon, used to cap how many runs can open. */
    public int freeArenas(DungeonDefinition definition) {
        int free = 0;
        for (DungeonArena arena : definition.arenas()) {
            // An arena counts as free only when no run has claimed it and the arena itself reports
            // that it is available; start uses the same test to pick one.
            if (!claimedArenas.contains(arenaKey(definition, arena)) && arena.isAvailable()) {
                free++;
            }
        }
        return free;
    }

    private String arenaKey(DungeonDefinition definition, DungeonArena arena) {
        // For a dungeon with id crypt and an arena whose normalised id is north, this gives
        // crypt/north.
        return definition.id() + "/" + arena.normalisedId();
    }

    // ----------------------------------------------------------------
    // Entry.
    // ----------------------------------------------------------------

    /** Why a party cannot start a dungeon, or {@link #ALLOWED} when it can. */
    public enum Entry {
        ALLOWED,
        UNKNOWN_DUNGEON,
        DIFFICULTY_UNSUPPORTED,
        PARTY_TOO_SMALL,
        PARTY_TOO_LARGE,
        LEVEL_TOO_LOW,
        ALREADY_IN_RUN,
        NO_FREE_ARENA,
        ON_COOLDOWN
    }

    /**
     * Whether a party may start this dungeon right now. The cooldown needs a
     * database round trip, so it is checked in {@link #begin}; everything
     * checkable in memory is answered here.
     */
    public Entry canEnter(DungeonDefinition definition, DungeonDifficulty difficulty, List<Player> party) {
        // The checks run in a fixed order and the first failure wins, so an oversized party in an
        // unsupported difficulty reports DIFFICULTY_UNSUPPORTED.
        if (definition == null || !definition.enabled()) {
            return Entry.UNKNOWN_DUNGEON;
        }
        if (!definition.supports(difficulty)) {
            return Entry.DIFFICULTY_UNSUPPORTED;
        }
        if (party.size() < definition.minimumPartySize()) {
            return Entry.PARTY_TOO_SMALL;
        }
        if (party.size() > definition.maximumPartySize()) {
            return Entry.PARTY_TOO_LARGE;
        }
        // The level threshold depends on the chosen difficulty and is read once for the whole
        // party.
        int required = definition.requiredLevelFor(difficulty);
        for (Player player : party) {
            // Members are checked one by one, and the first member who fails decides the answer; a
            // member already bound to a run stops the check before their level is read.
            if (playerRuns.containsKey(player.getUniqueId())) {
                return Entry.ALREADY_IN_RUN;
            }
            PlayerProfile profile = profiles.find(player).orElse(null);
            // A member with no loaded profile is treated as under-levelled.
            if (profile == null || profile.level() < required) {
                return Entry.LEVEL_TOO_LOW;
            }
        }
        // The arena check comes last, after every per-player check has passed.
        if (freeArenas(definition) <= 0) {
            return Entry.NO_FREE_ARENA;
        }
        return Entry.ALLOWED;
    }

    /**
     * Starts a dungeon for a party, checking cooldowns first. The full,
     * asynchronous-checked entry point.
     */
    public void begin(DungeonDefinition definition, DungeonDifficulty difficulty, List<Player> party, Player initiator) {
        // The in-memory checks run first, so a party that fails them never causes a database
        // query.
        Entry quick = canEnter(definition, difficulty, party);
        if (quick != Entry.ALLOWED) {
            messages.send(initiator, messageKeyFor(quick), placeholdersFor(definition, difficulty));
            return;
        }
        // Only the ids are handed to the async task, so Player objects are not touched off the
        // main thread.
        List<UUID> ids = party.stream().map(OfflinePlayer::getUniqueId).toList();
        tasks.supplyAsync(() -> {
            long longest = 0L;
            try {
                // The wait is the longest remaining cooldown across the party, so one member on
                // cooldown blocks everyone. For example, values of 0, 90000 and 30000 give 90000.
                for (UUID id : ids) {
                    longest = Math.max(longest, repository.cooldownRemaining(id, definition.id()));
                }
            } catch (SQLException exception) {
                // On a read error the loop stops and the value gathered so far is returned, which
                // may be zero and so lets the party through.
                plugin.getLogger().log(Level.WARNING, "Unable to read dungeon cooldowns", exception);
            }
            return longest;
        }).thenAccept(remaining -> tasks.sync(() -> {
            if (remaining > 0L) {
                messages.send(initiator, "dungeon.on-cooldown", Placeholders.create()
                        .withMarkup("dungeon", definition.displayName())
                        .with("time", Numbers.duration(remaining / 1000L)).build());
                return;
            }
            // Members may log out while the query runs, so only those still online are carried
            // forward.
            List<Player> stillOnline = new ArrayList<>();
            for (UUID id : ids) {
                Player player = Bukkit.getPlayer(id);
                if (player != null && player.isOnline()) {
                    stillOnline.add(player);
                }
            }
            // The full check runs again on the reduced party, because the party size, run bindings
            // or free arenas may have changed during the query.
            Entry recheck = canEnter(definition, difficulty, stillOnline);
            if (recheck != Entry.ALLOWED) {
                messages.send(initiator, messageKeyFor(recheck), placeholdersFor(definition, difficulty));
                return;
            }
            commit(definition, difficulty, stillOnline);
        }));
    }

    private void commit(DungeonDefinition definition, DungeonDifficulty difficulty, List<Player> party) {
        // start returns empty both when no arena is free and when a listener cancels the start
        // event; both cases send the no-free-arena message.
        Optional<DungeonInstance> run = start(definition, difficulty, party);
        if (run.isEmpty()) {
            // The message goes to the first member of the party rather than to the initiator.
            messages.send(party.get(0), "dungeon.no-free-arena",
                    placeholdersFor(definition, difficulty));
        }
    }

    /**
     * Opens an arena and binds a party to it, without cooldown or level checks.
     */
    public Optional<DungeonInstance> start(DungeonDefinition definition, DungeonDifficulty difficulty, List<Player> party) {
        if (definition == null || party.isEmpty()) {
            return Optional.empty();
        }
        DungeonArena arena = null;
        // Arenas are tried in the order the definition lists them, and the first free one is
        // taken.
        for (DungeonArena candidate : definition.arenas()) {
            if (!claimedArenas.contains(arenaKey(definition, candidate)) && candidate.isAvailable()) {
                arena = candidate;
                break;
            }
        }
        if (arena == null) {
            return Optional.empty();
        }

        DungeonInstance instance = new DungeonInstance(definition, arena, difficulty, party);
        // The event is fired before anything is claimed or bound, so a cancelled start leaves the
        // arena free and no player bound.
        DungeonStartEvent event = new DungeonStartEvent(instance);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Optional.empty();
        }

        // The arena claim, the run registration and the player bindings are added together here
        // and removed together in close.
        claimedArenas.add(arenaKey(definition, arena));
        runs.put(instance.instanceId(), instance);
        for (Player player : party) {
            playerRuns.put(player.getUniqueId(), instance.instanceId());
            // Each member is teleported to the arena entrance after being bound.
            player.teleport(arena.entrance());
            messages.send(player, "dungeon.entered", placeholdersFor(definition, difficulty));
        }
        return Optional.of(instance);
    }

    // ----------------------------------------------------------------
    // Ticking and stages.
    // ----------------------------------------------------------------

    private void tick() {
        // Skips the snapshot copy entirely when no run exists.
        if (runs.isEmpty()) {
            return;
        }
        // Iterates a copy because finish calls close, which removes entries from runs during the
        // loop.
        for (DungeonInstance instance : List.copyOf(runs.values())) {
            // Runs already completing, failing or closing are left to the code that is ending
            // them.
            if (!instance.isLive()) {
                continue;
            }
            // A run whose party has emptied fails as abandoned before any other check, including
            // the countdown.
            if (instance.isEmpty()) {
                finish(instance, false, "dungeon.abandoned");
                continue;
            }
            // During the countdown the time limit is not checked, and no stage logic runs.
            if (instance.state() == DungeonState.STARTING) {
                tickCountdown(instance);
                continue;
            }
            // At most one action happens per run per tick: the first matching branch continues to
            // the next run.
            if (instance.isOutOfTime()) {
                finish(instance, false, "dungeon.out-of-time");
                continue;
            }
            DungeonStage current = instance.currentStage();
            // Interlude stages have no mobs, so they end on elapsed time. With a delay of 10 the
            // stage completes on the first tick where secondsInStage reaches 10.
            if (current != null && current.isInterlude()
                    && instance.secondsInStage() >= current.delaySeconds()) {
                completeStage(instance);
                continue;
            }
            broadcastTimer(instance);
        }
    }

    private void tickCountdown(DungeonInstance instance) {
        // The countdown value returned after this tick decides what happens; any positive value is
        // only displayed.
        int remaining = instance.tickCountdown();
        if (remaining > 0) {
            for (Player player : instance.onlineMembers()) {
                messages.actionBar(player, "dungeon.countdown", Placeholders.of("seconds", remaining));
            }
            return;
        }
        // At zero the run enters RUNNING, and the stage clock is reset so that stage timing starts
        // from the end of the countdown.
        instance.transition(DungeonState.RUNNING);
        instance.resetStageTimer();
        // A definition with no stages gives a null current stage, which beginStage treats as an
        // immediate successful finish.
        beginStage(instance, instance.currentStage());
    }

    private void broadcastTimer(DungeonInstance instance) {
        // Only nag in the final minute, and only as a quiet action-bar line.
        long remaining = instance.remainingSeconds();
        // A negative remaining value is skipped, as is anything above 60. For example, 45 is shown
        // and 61 is not.
        if (remaining < 0L || remaining > 60L) {
            return;
        }
        for (Player player : instance.onlineMembers()) {
            messages.actionBar(player, "dungeon.timer", Placeholders.create()
                    .with("time", Numbers.duration(remaining))
                    .with("stage", instance.currentStage() == null ? "" : instance.currentStage().name()).build());
        }
    }

    private void beginStage(DungeonInstance instance, DungeonStage stage) {
        // A null stage means the stage list is exhausted, so the run finishes as completed.
        if (stage == null) {
            finish(instance, true, "dungeon.completed");
            return;
        }
        if (stage.checkpoint()) {
            // The checkpoint is the arena location resolved from the stage's spawn offset, and it
            // is set before the stage announcement.
            instance.checkpoint(instance.arena().resolve(stage.spawnOffset()));
        }
        announceStage(instance, stage);
        switch (stage.kind()) {
            case WAVE -> spawnWave(instance, stage);
            case BOSS -> spawnBoss(instance, stage);
            // Restarting the stage clock here lets the tick measure the interlude delay from this
            // moment.
            case INTERLUDE -> instance.resetStageTimer();
            default -> { }
        }
    }

    private void announceStage(DungeonInstance instance, DungeonStage stage) {
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("dungeon", instance.definition().displayName())
                .with("stage", stage.name())
                .with("stage_number", stage.index() + 1)
                .with("stage_count", instance.definition().stageCount()).build();
        for (Player player : instance.onlineMembers()) {
            for (String line : stage.onStartBroadcast()) {
                // Each custom broadcast line is parsed with the same placeholders as the standard
                // stage-begin message, and all of them are sent before it.
                player.sendMessage(messages.parse(line, placeholders));
            }
            messages.send(player, "dungeon.stage-begin", placeholders);
            Sounds.play(player, stage.onStartSound(), 1.0f, 1.0f);
        }
    }

    private void spawnWave(DungeonInstance instance, DungeonStage stage) {
        Location origin = instance.arena().resolve(stage.spawnOffset());
        // An unloaded arena world fails the run at once instead of spawning nothing.
        if (origin.getWorld() == null) {
            plugin.getLogger().warning("Dungeon '" + instance.definition().id()
                    + "' arena world is not loaded; failing the run.");
            finish(instance, false, "dungeon.arena-unavailable");
            return;
        }
        DungeonDifficulty difficulty = instance.difficulty();
        for (String entry : stage.waves()) {
            // Each entry has the form TYPE or TYPE:count. For example, zombie:5 spawns five ZOMBIE
            // mobs.
            String[] parts = entry.split(":");
            EntityType type;
            try {
                // The type name is trimmed and upper-cased to match the EntityType constant; an
                // unknown name is logged and that entry is skipped.
                type = EntityType.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Dungeon '" + instance.definition().id()
                        + "' stage '" + stage.name() + "' names unknown mob '" + parts[0] + "'.");
                continue;
            }
            // Types that cannot be spawned or are not living are skipped without a log line.
            if (!type.isSpawnable() || !type.isAlive()) {
                continue;
            }
            int count = 1;
            if (parts.length > 1) {
                try {
                    // The count is clamped to the range 1 to 40, and text that does not parse
                    // falls back to 1. For example, zombie:50 gives 40 and zombie:x gives 1.
                    count = Math.max(1, Math.min(40, Integer.parseInt(parts[1].trim())));
                } catch (NumberFormatException ignored) {
                    count = 1;
                }
            }
            for (int i = 0; i < count; i++) {
                // Scatter so a wave does not stack in one block.
                double angle = (Math.PI * 2.0D / count) * i;
                // The circle has a radius of three blocks around the origin, at the origin's
                // height.
                Location spawn = origin.clone().add(Math.cos(angle) * 3.0D, 0.0D, Math.sin(angle) * 3.0D);
                Entity spawned = spawn.getWorld().spawnEntity(spawn, type);
                if (spawned instanceof LivingEntity mob) {
                    scaleMob(mob, stage, difficulty);
                    // The instance-id tag lets other code tie this mob back to its run.
                    mob.getPersistentDataContainer().set(instanceKey, PersistentDataType.STRING,
                            instance.instanceId().toString());
                    instance.trackMob(mob.getUniqueId());
                } else {
                    // An entity that is not living cannot be tracked as a wave mob, so it is
                    // removed straight away.
                    spawned.remove();
                }
            }
        }
        // The check follows all entries, so a wave whose every entry was skipped or invalid
        // advances instead of waiting for kills that cannot happen.
        if (instance.remainingMobs() == 0) {
            // Nothing usable was spawned; do not stall the run forever.
            completeStage(instance);
        }
    }

    /**
     * Scales a freshly spawned mob to the run's difficulty and the stage's
     * modifiers. Health is clamped to the maximum actually applied.
     */
    private void scaleMob(LivingEntity mob, DungeonStage stage, DungeonDifficulty difficulty) {
        // An absent max-health attribute falls back to 20. For example, 20 with a difficulty
        // multiplier of 1.5 and a stage multiplier of 2 gives 60.
        double health = AttributeCompat.base(mob, AttributeCompat.maxHealth(), 20.0D)
                * difficulty.healthMultiplier() * stage.mobHealthMultiplier();
        double applied = AttributeCompat.setBaseAndRead(mob, AttributeCompat.maxHealth(),
                health, mob.getHealth());
        // Current health is set to the value actually applied, kept at least 1 and no higher than
        // the mob's reported maximum.
        mob.setHealth(Math.max(1.0D, Math.min(applied, mob.getMaxHealth())));

        // Attack damage falls back to 3 and is scaled by the same kind of difficulty and stage
        // multipliers as health.
        double damage = AttributeCompat.base(mob, AttributeCompat.attackDamage(), 3.0D)
                * difficulty.damageMultiplier() * stage.mobDamageMultiplier();
        AttributeCompat.setBase(mob, AttributeCompat.attackDamage(), damage);

        // Keeping the mob persistent stops the server from despawning it while it is still needed
        // to finish the wave.
        mob.setRemoveWhenFarAway(false);
        mob.setPersistent(true);
    }

    private void spawnBoss(DungeonInstance instance, DungeonStage stage) {
        Location origin = instance.arena().resolve(stage.spawnOffset());
        DungeonDifficulty difficulty = instance.difficulty();
        // A boss is scaled only by the difficulty multipliers; the stage's mob multipliers are not
        // passed on.
        Optional<BossInstance> spawned = bosses.spawn(stage.bossId(), origin,
                difficulty.healthMultiplier(), difficulty.damageMultiplier());
        if (spawned.isEmpty()) {
            plugin.getLogger().warning("Dungeon '" + instance.definition().id()
                    + "' could not spawn boss '" + stage.bossId() + "'; skipping the stage.");
            // A boss that cannot be spawned skips its stage, so the run does not stall.
            completeStage(instance);
            return;
        }
        BossInstance boss = spawned.get();
        boss.entity().getPersistentDataContainer().set(instanceKey, PersistentDataType.STRING,
                instance.instanceId().toString());
        // The boss entity id is stored so close can despawn the boss if the run ends early.
        instance.activeBossEntityId(boss.entityId());
    }

    /**
     * Moves a run past its current stage to the next, and ultimately to
     * completion.
     */
    public void completeStage(DungeonInstance instance) {
        // Calls that arrive after the run has left a live state are ignored.
        if (!instance.isLive()) {
            return;
        }
        if (instance.isFinalStage()) {
            finish(instance, true, "dungeon.completed");
            return;
        }
        // Advancing returns the next stage, which then goes through the same start path as the
        // first stage did.
        DungeonStage next = instance.advanceStage();
        beginStage(instance, next);
    }

    /** Spends a shared life on a death. Returns {@code true} when the run survives. */
    public boolean handleDeath(DungeonInstance instance, Player player) {
        if (!instance.isLive()) {
            return false;
        }
        // consumeLife returns the lives left after this death. With one life left, the result is 0
        // and the run fails.
        int lives = instance.consumeLife();
        TagResolver[] placeholders = Placeholders.create()
                .with("player", player.getName())
                .with("lives", lives)
                .withMarkup("dungeon", instance.definition().displayName()).build();
        // The death message goes out before a possible failure, so the party sees the count reach
        // zero.
        for (Player member : instance.onlineMembers()) {
            messages.send(member, "dungeon.death", placeholders);
        }
        if (lives <= 0) {
            finish(instance, false, "dungeon.out-of-lives");
            return false;
        }
        return true;
    }

    // ----------------------------------------------------------------
    // Finishing.
    // ----------------------------------------------------------------

    public void finish(DungeonInstance instance, boolean completed, String messageKey) {
        // Nothing below runs unless the instance accepts the change to COMPLETED or FAILED; a
        // refusal returns at once, so no rewards, cooldown or cleanup follow from this call.
        if (!instance.transition(completed ? DungeonState.COMPLETED : DungeonState.FAILED)) {
            return;
        }
        long elapsed = instance.elapsedMillis();
        // Participants are the members online at this moment, copied before close unbinds them.
        // Offline members get no message, reward, clear record or cooldown.
        List<Player> participants = new ArrayList<>(instance.onlineMembers());
        // The event fires before any message or reward, and it carries the same participants list
        // that the rest of the method uses.
        Bukkit.getPluginManager().callEvent(new DungeonCompleteEvent(instance, completed, elapsed, participants));

        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("dungeon", instance.definition().displayName())
                .withMarkup("difficulty", instance.difficulty().coloredName())
                .with("time", Numbers.duration(elapsed / 1000L))
                .with("party", instance.partySize()).build();
        for (Player player : participants) {
            messages.send(player, messageKey, placeholders);
        }

        // Rewards, clear records and the server broadcast happen only for a completed run.
        if (completed) {
            awardCompletion(instance, participants);
            persistClears(instance, participants, elapsed);
            if (announceCompletions) {
                Bukkit.getServer().sendMessage(messages.render("dungeon.broadcast", Placeholders.create()
                        .withMarkup("dungeon", instance.definition().displayName())
                        .withMarkup("difficulty", instance.difficulty().coloredName())
                        .with("time", Numbers.duration(elapsed / 1000L))
                        .with("players", names(participants)).build()));
            }
        }

        // The cooldown applies after both success and failure, then close tears the run down last.
        applyCooldown(instance, participants);
        close(instance, completed);
    }

    private String names(List<Player> participants) {
        List<String> names = new ArrayList<>(participants.size());
        participants.forEach(player -> names.add(player.getName()));
        // For example, three players named A, B and C give "A, B, C".
        return String.join(", ", names);
    }

    private void awardCompletion(DungeonInstance instance, List<Player> participants) {
        LootTable loot = instance.definition().completionRewards();
        // Returns early when there is no loot or no one is online to receive it.
        if (loot.isEmpty() || participants.isEmpty()) {
            return;
        }
        double multiplier = instance.difficulty().rewardMultiplier();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Player player : participants) {
            PlayerProfile profile = profiles.find(player).orElse(null);
            // A participant without a loaded profile rolls with zero luck.
            double luck = profile == null ? 0.0D : profile.stats().get(Stat.LUCK);
            for (ItemStack reward : loot.roll(items, luck, random)) {
                // Items that do not fit in the inventory are dropped at the player's feet rather
                // than lost.
                player.getInventory().addItem(reward).values().forEach(leftover ->
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            }
            // Only currency and experience are scaled by the difficulty's reward multiplier; the
            // item rolls are not. For example, 100 currency at 1.5 gives 150.
            double currency = loot.rollCurrency(random) * multiplier;
            double xp = loot.rollExperience(random) * multiplier;
            if (currency > 0.0D) {
                economy.deposit(player, currency);
            }
            double award = 0.0D;
            // Experience needs a profile. The amount reported to the player is whatever
            // levels.award returns, not the raw roll.
            if (xp > 0.0D && profile != null) {
                award = levels.award(profile, xp, "dungeon");
            }
            messages.send(player, "dungeon.reward", Placeholders.create()
                    .withMarkup("dungeon", instance.definition().displayName())
                    .with("currency", economy.format(currency))
                    .with("experience", Numbers.compact(award)).build());
        }
    }

    private void persistClears(DungeonInstance instance, List<Player> participants, long elapsed) {
        // Ids and plain values are captured on the main thread, so the async task does not read
        // Player or instance objects.
        List<UUID> ids = participants.stream().map(OfflinePlayer::getUniqueId).toList();
        String dungeonId = instance.definition().id();
        DungeonDifficulty difficulty = instance.difficulty();
        int party = participants.size();
        tasks.async(() -> {
            for (UUID id : ids) {
                try {
                    // Each player is written separately, so one failed insert does not stop the
                    // rest from being recorded.
                    repository.recordClear(id, dungeonId, difficulty, elapsed, party);
                } catch (SQLException exception) {
                    plugin.getLogger().log(Level.WARNING, "Unable to record a dungeon clear for " + id, exception);
                }
            }
        });
    }

    private void applyCooldown(DungeonInstance instance, List<Player> participants) {
        int seconds = instance.definition().cooldownSeconds();
        // Zero or negative cooldown seconds turn cooldowns off for the dungeon.
        if (seconds <= 0 || participants.isEmpty()) {
            return;
        }
        // The int seconds value is multiplied by a long, so large cooldowns do not overflow int.
        // For example, 3600 seconds gives now plus 3600000 milliseconds.
        long until = System.currentTimeMillis() + seconds * 1000L;
        List<UUID> ids = participants.stream().map(OfflinePlayer::getUniqueId).toList();
        String dungeonId = instance.definition().id();
        tasks.async(() -> {
            for (UUID id : ids) {
                try {
                    repository.setCooldown(id, dungeonId, until);
                } catch (SQLException exception) {
                    // A failed write is only logged at FINE, and that player has no cooldown for
                    // this run.
                    plugin.getLogger().log(Level.FINE, "Unable to set a dungeon cooldown", exception);
                }
            }
        });
    }

    private void close(DungeonInstance instance, boolean completed) {
        // Moving the run to CLOSING first keeps the tick and completeStage from acting on it
        // during teardown.
        instance.transition(DungeonState.CLOSING);
        for (UUID mobId : instance.trackedMobs()) {
            // Bukkit.getEntity returns null for entities it cannot find, and those are skipped.
            Entity mob = Bukkit.getEntity(mobId);
            if (mob != null) {
                mob.remove();
            }
        }
        UUID bossId = instance.activeBossEntityId();
        if (bossId != null) {
            bosses.instanceOf(bossId).ifPresent(bosses::despawn);
        }
        // A failed run returns its players only when the definition asks for it; a completed run
        // always does.
        boolean returnPlayers = completed || instance.definition().returnOnFailure();
        for (UUID id : instance.memberIds()) {
            // Every member is unbound, including offline ones, so none of them stays tied to the
            // run.
            playerRuns.remove(id);
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) {
                continue;
            }
            Location entry = instance.entryLocation(id);
            // A player is teleported back only when their entry location is known and its world is
            // loaded.
            if (returnPlayers && entry != null && entry.getWorld() != null) {
                player.teleport(entry);
            }
        }
        // The arena claim and the run entry are released last, after players have been moved out.
        claimedArenas.remove(arenaKey(instance.definition(), instance.arena()));
        runs.remove(instance.instanceId());
    }

    /** Removes one player from their run, returning them to where they entered from. */
    public void leave(Player player) {
        DungeonInstance instance = runOf(player.getUniqueId()).orElse(null);
        if (instance == null) {
            return;
        }
        // The player is unbound and removed from the run before anything else, so a later
        // empty-party check counts them as gone.
        playerRuns.remove(player.getUniqueId());
        instance.removeMember(player.getUniqueId());
        Location entry = instance.entryLocation(player.getUniqueId());
        // Leaving returns the player to their entry location whatever the definition's
        // return-on-failure setting says.
        if (entry != null && entry.getWorld() != null && player.isOnline()) {
            player.teleport(entry);
        }
        messages.send(player, "dungeon.left", Placeholders.create()
                .withMarkup("dungeon", instance.definition().displayName()).build());
        // The last member leaving ends a live run as abandoned straight away, without waiting for
        // the next tick.
        if (instance.isEmpty() && instance.isLive()) {
            finish(instance, false, "dungeon.abandoned");
        }
    }

    /** Closes every run at once, used when the service stops or on an admin order. */
    public int closeAll() {
        int closed = 0;
        // Iterates a copy because finish removes runs. The returned count is the number of runs in
        // the snapshot.
        for (DungeonInstance instance : List.copyOf(runs.values())) {
            finish(instance, false, "dungeon.closed-by-admin");
            closed++;
        }
        return closed;
    }

    // ----------------------------------------------------------------
    // Queries.
    // ----------------------------------------------------------------

    public void loadLeaderboard(String dungeonId, DungeonDifficulty difficulty, int limit,
                                Consumer<List<DungeonRepository.BoardEntry>> callback) {
        tasks.supplyAsync(() -> {
            try {
                // The query runs off the main thread; a failure is logged and becomes an empty
                // list.
                return repository.leaderboard(dungeonId, difficulty, limit);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load a dungeon leaderboard", exception);
                return List.<DungeonRepository.BoardEntry>of();
            }
        }).thenAccept(board -> tasks.sync(() -> callback.accept(board)));
    }

    public void loadRecord(UUID playerId, String dungeonId, DungeonDifficulty difficulty,
                           Consumer<Optional<DungeonRepository.Record>> callback) {
        tasks.supplyAsync(() -> {
            try {
                // The same async-then-sync pattern as the leaderboard query, with an empty
                // Optional on failure.
                return repository.find(playerId, dungeonId, difficulty);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load a dungeon record", exception);
                return Optional.<DungeonRepository.Record>empty();
            }
        }).thenAccept(record -> tasks.sync(() -> callback.accept(record)));
    }

    public String messageKeyFor(Entry entry) {
        // The switch covers every constant; ALLOWED maps to the entered message.
        return switch (entry) {
            case ALLOWED -> "dungeon.entered";
            case UNKNOWN_DUNGEON -> "dungeon.unknown";
            case DIFFICULTY_UNSUPPORTED -> "dungeon.difficulty-unsupported";
            case PARTY_TOO_SMALL -> "dungeon.party-too-small";
            case PARTY_TOO_LARGE -> "dungeon.party-too-large";
            case LEVEL_TOO_LOW -> "dungeon.level-too-low";
            case ALREADY_IN_RUN -> "dungeon.already-in-run";
            case NO_FREE_ARENA -> "dungeon.no-free-arena";
            case ON_COOLDOWN -> "dungeon.on-cooldown";
        };
    }

    private TagResolver[] placeholdersFor(DungeonDefinition definition, DungeonDifficulty difficulty) {
        return Placeholders.create()
                .withMarkup("dungeon", definition == null ? "?" : definition.displayName())
                .withMarkup("difficulty", difficulty.coloredName())
                .with("level", definition == null ? 1 : definition.requiredLevelFor(difficulty))
                .with("minimum", definition == null ? 1 : definition.minimumPartySize())
                .with("maximum", definition == null ? 1 : definition.maximumPartySize()).build();
    }

    @Override
    public void stop() {
        // The ticker is cancelled first, so no tick runs while closeAll is finishing runs.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Shutdown finishes each run as a failure, which returns players whenever the definition
        // asks for it.
        closeAll();
        // The collections are cleared afterwards, so no entry is left even if some run's finish
        // returned early.
        runs.clear();
        playerRuns.clear();
        claimedArenas.clear();
        registry.clear();
    }
}
