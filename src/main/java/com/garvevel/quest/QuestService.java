package com.garvevel.quest;

import com.garvevel.api.event.QuestCompleteEvent;
import com.garvevel.api.event.QuestProgressEvent;
import com.garvevel.boss.LootTable;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The quest engine.
 *
 * <p>Responsibilities, in order of how often they run:</p>
 *
 * <ol>
 *   <li><b>On join</b> the service loads the player's saved journal and grants
 *       any auto-accepted quests.</li>
 *   <li><b>On every relevant event</b> the player's active quests are scanned
 *       for objectives of a matching type. Progress to update is found through
 *       the {@link QuestDefinition#objectives() definition}, not through a
 *       hand-maintained switch.</li>
 *   <li><b>Every minute</b> any reset that has come due is applied, so a daily
 *       quest left open overnight is waiting when the player logs in.</li>
 *   <li><b>On quit</b> the journal is flushed and dropped from memory.</li>
 * </ol>
 *
 * <p>Progress is never written on the main thread: each change is snapshotted
 * and saved asynchronously, and an autosave tick plus the flush on quit catch
 * anything still marked dirty.</p>
 */
public final class QuestService implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final ItemService items;
    private final LevelService levels;
    private final VaultHook economy;
    private final QuestRepository repository;

    /** Quest id → definition. */
    private final Map<String, QuestDefinition> registry = new LinkedHashMap<>();
    /** Player → quest id → progress. */
    private final Map<UUID, Map<String, QuestProgress>> journals = new ConcurrentHashMap<>();
    private final QuestDefinitionLoader loader;

    private BukkitTask resetTicker;
    private BukkitTask autosaveTicker;

    private boolean announceCompletions = true;
    private int maximumActiveQuests = 20;

    public QuestService(Plugin plugin,
                        ConfigService configs,
                        MessageService messages,
                        TaskService tasks,
                        ProfileService profiles,
                        ItemService items,
                        LevelService levels,
                        VaultHook economy,
                        QuestRepository repository) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.items = items;
        this.levels = levels;
        this.economy = economy;
        this.repository = repository;
        this.loader = new QuestDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
        // reload() runs first so the registry is filled before any journal is installed, because
        // installJournal skips rows whose quest is not registered.
        reload();

        // 20 ticks = 1 second; 1200 = 1 minute.
        resetTicker = tasks.timer(this::applyDueResets, 1200L, 1200L);

        // The configured minutes are clamped to at least 1 and converted to ticks. For example, 5
        // minutes gives 5 × 60 × 20 = 6000 ticks, and 0 or a negative value becomes 1200.
        long autosaveTicks = Math.max(1L,
                configs.get("quests.yml").getLong("autosave-minutes", 5L)) * 60L * 20L;
        autosaveTicker = tasks.timer(this::autosave, autosaveTicks, autosaveTicks);

        // Clear out expired quest rows, off the main thread.
        tasks.async(() -> {
            try {
                int cleared = repository.sweepExpired(System.currentTimeMillis());
                if (cleared > 0) {
                    plugin.getLogger().info("Cleared " + cleared + " expired quest row(s).");
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to sweep expired quests", exception);
            }
        });

        // Players who were already online (a /reload) still need their data.
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadJournal(player.getUniqueId());
        }
    }

    @Override
    public void reload() {
        // Clearing first means a quest removed from the config, or now disabled, disappears on
        // reload. Progress for it stays in memory, but track skips it because its definition
        // lookup returns null.
        registry.clear();

        ConfigFile config = configs.get("quests.yml");
        announceCompletions = config.getBoolean("announce-completions", true);
        // Clamped so the journal limit is never below 1.
        maximumActiveQuests = Math.max(1, config.getInt("maximum-active-quests", 20));

        ConfigurationSection section = config.section("quests");
        for (String id : section.getKeys(false)) {
            QuestDefinition definition = loader.load(id, section.getConfigurationSection(id));
            // Null from the loader or a disabled definition leaves the id out of the registry, so
            // byId reports it as unknown.
            if (definition != null && definition.enabled()) {
                registry.put(definition.id(), definition);
            }
        }

        // Runs after the whole section is read, so prerequisites defined later in the file are
        // still found.
        validate();
        plugin.getLogger().info("Loaded " + registry.size() + " quest definition(s).");
    }

    /**
     * Quests are routinely typo'd in a config with a chain that never resolves.
     * Log the broken requirement so it is findable, rather than letting the
     * quest silently become impossible to start.
     */
    private void validate() {
        for (QuestDefinition definition : registry.values()) {
            for (String prerequisite : definition.requires()) {
                if (!registry.containsKey(prerequisite)) {
                    plugin.getLogger().warning("Quest '" + definition.id()
                            + "' requires unknown quest '" + prerequisite
                            + "'; it can never be started.");
                }
            }
        }
    }

    // -- lookup ---------------------------------------------------------------

    public Optional<QuestDefinition> byId(String id) {
        // A null id gives an empty result. Otherwise the id is lower-cased with the root locale
        // before the lookup.
        return id == null ? Optional.empty()
                : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<QuestDefinition> all() {
        return List.copyOf(registry.values());
    }

    public List<String> ids() {
        return List.copyOf(registry.keySet());
    }

    public QuestRepository repository() {
        return repository;
    }

    // -- journals -------------------------------------------------------------

    /** Loads a player's journal. Never blocks the main thread. */
    public void loadJournal(UUID playerId) {
        // The load runs off the main thread. A database failure is logged and treated as an empty
        // journal, so the player still gets a journal and auto-accepted quests.
        tasks.supplyAsync(() -> {
            try {
                return repository.load(playerId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load quests for " + playerId, exception);
                return Map.<String, QuestRepository.StoredQuest>of();
            }
        }).thenAccept(stored -> tasks.sync(() -> installJournal(playerId, stored)));
    }

    /**
     * Runs through tasks.sync once the load finishes. It replaces any journal already held for the
     * player, but keeps the progress of quests accepted while the load ran.
     */
    private void installJournal(UUID playerId, Map<String, QuestRepository.StoredQuest> stored) {
        Map<String, QuestProgress> journal = new LinkedHashMap<>();
        long now = System.currentTimeMillis();

        stored.forEach((questId, row) -> {
            QuestDefinition definition = registry.get(questId);
            if (definition == null) {
                return; // Quest was removed from config; its row is orphaned.
            }
            QuestProgress progress = new QuestProgress(questId, definition.objectiveCount());
            progress.decodeCounters(row.counters());
            progress.startedAt(row.startedAt());
            progress.completedAt(row.completedAt());
            progress.resetsAt(row.resetsAt());
            progress.completions(row.completions());
            try {
                // A status name that is not in the enum falls back to ACTIVE instead of dropping
                // the row.
                progress.status(QuestProgress.Status.valueOf(row.status()));
            } catch (IllegalArgumentException exception) {
                progress.status(QuestProgress.Status.ACTIVE);
            }
            // A reset that came due while the player was offline is applied before the journal is
            // used.
            if (progress.isResetDue(now)) {
                progress.reset();
            }
            progress.clearDirty(); // It came from the database, we should not write it back.
            journal.put(questId, progress);
        });

        Map<String, QuestProgress> held = journals.get(playerId);
        if (held != null) {
            journal.putAll(held);
        }
        journals.put(playerId, journal);
        // Granted only after the journal is in the map, so check() sees the loaded progress and
        // does not re-grant quests already held.
        grantAutoAccepted(playerId);
    }

    public void unloadJournal(UUID playerId) {
        // Removed first, so events arriving after quit find no journal and track ignores them.
        Map<String, QuestProgress> journal = journals.remove(playerId);
        if (journal == null || journal.isEmpty()) {
            return;
        }
        // Snapshot before going async — the map may be repopulated on rejoin.
        List<QuestProgress> snapshot = new ArrayList<>(journal.values());
        tasks.async(() -> writeAll(playerId, snapshot));
    }

    private Map<String, QuestProgress> journalOf(UUID playerId) {
        // Creates and stores an empty journal when none is held for the player.
        return journals.computeIfAbsent(playerId, key -> new LinkedHashMap<>());
    }

    public Optional<QuestProgress> progressOf(UUID playerId, String questId) {
        Map<String, QuestProgress> journal = journals.get(playerId);
        if (journal == null) {
            return Optional.empty();
        }
        // Unlike byId, a null questId throws here from toLowerCase.
        return Optional.ofNullable(journal.get(questId.toLowerCase(Locale.ROOT)));
    }

    public Collection<QuestProgress> journal(UUID playerId) {
        Map<String, QuestProgress> journal = journals.get(playerId);
        // Returns a copy; a player with no journal gets an empty list.
        return journal == null ? List.of() : List.copyOf(journal.values());
    }

    public int activeCount(UUID playerId) {
        return (int) journal(playerId).stream().filter(QuestProgress::isActive).count();
    }

    public boolean hasCompleted(UUID playerId, String questId) {
        // A quest counts as done while claimed or once it has ever been claimed, so a repeatable
        // that has since reset still satisfies a prerequisite.
        return progressOf(playerId, questId)
                .map(progress -> progress.isClaimed() || progress.completions() > 0)
                .orElse(false);
    }

    // -- accepting ------------------------------------------------------------

    public enum Availability {
        AVAILABLE,
        UNKNOWN_QUEST,
        ALREADY_ACTIVE,
        ALREADY_COMPLETED,
        AWAITING_RESET,
        LEVEL_TOO_LOW,
        WRONG_CLASS,
        MISSING_PREREQUISITE,
        JOURNAL_FULL
    }

    /**
     * Can this player accept this quest right now? Centralised so the check is
     * identical whether the quest is taken manually, auto-accepted on login,
     * or re-opened after a reset.
     */
    public Availability check(Player player, QuestDefinition definition) {
        if (definition == null || !definition.enabled()) {
            return Availability.UNKNOWN_QUEST;
        }
        UUID playerId = player.getUniqueId();

        QuestProgress existing = progressOf(playerId, definition.id()).orElse(null);
        // A finished quest that is not yet claimed also reports ALREADY_ACTIVE, so it cannot be
        // re-accepted before its reward is taken.
        if (existing != null && (existing.isActive() || existing.isCompleted())) {
            return Availability.ALREADY_ACTIVE;
        }
        if (existing != null && existing.isClaimed()) {
            if (!definition.isRepeatable()) {
                return Availability.ALREADY_COMPLETED;
            }
            // A claimed quest that passes the repeatable test is open again only once resetsAt has
            // passed. REPEATABLE types store 0, so they pass straight away.
            if (existing.resetsAt() > System.currentTimeMillis()) {
                return Availability.AWAITING_RESET;
            }
        }

        // Without a loaded profile the level cannot be confirmed.
        PlayerProfile profile = profiles.find(player).orElse(null);
        // A missing profile gives LEVEL_TOO_LOW, the same verdict as an under-levelled player.
        if (profile == null || profile.level() < definition.requiredLevel()) {
            return Availability.LEVEL_TOO_LOW;
        }
        if (!definition.isAvailableTo(profile.classId())) {
            return Availability.WRONG_CLASS;
        }

        for (String prerequisite : definition.requires()) {
            if (!hasCompleted(playerId, prerequisite)) {
                return Availability.MISSING_PREREQUISITE;
            }
        }

        // Checked last so the more specific verdicts are reported first. Only entries for which
        // isActive holds count towards the limit.
        if (activeCount(playerId) >= maximumActiveQuests) {
            return Availability.JOURNAL_FULL;
        }
        return Availability.AVAILABLE;
    }

    public Availability accept(Player player, QuestDefinition definition) {
        // All preconditions live in check(); nothing below checks them again.
        Availability verdict = check(player, definition);
        if (verdict != Availability.AVAILABLE) {
            return verdict;
        }

        UUID playerId = player.getUniqueId();
        QuestProgress progress = journalOf(playerId).get(definition.id());
        // A first acceptance creates progress sized to the objective count. Otherwise the existing
        // record is reset and reused.
        if (progress == null) {
            progress = new QuestProgress(definition.id(), definition.objectiveCount());
            journalOf(playerId).put(definition.id(), progress);
        } else {
            // A re-acceptance of a repeatable whose cooldown has expired.
            progress.reset();
        }

        // Queued for writing before evaluate, so the accepted state is saved even when the quest
        // completes at once.
        save(playerId, progress);
        messages.send(player, "quest.accepted", Placeholders.create()
                .withMarkup("quest", definition.displayName())
                .with("objectives", definition.objectiveCount())
                .build());

        // A quest with no objectives is already complete the moment it is taken.
        evaluate(player, definition, progress);
        return Availability.AVAILABLE;
    }

    /** Grants every auto-accepted quest this player is currently able to take. */
    public void grantAutoAccepted(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        for (QuestDefinition definition : registry.values()) {
            // accept() runs check() again. Accepting one quest can fill the journal, which turns
            // later quests in this loop into JOURNAL_FULL.
            if (definition.autoAccept() && check(player, definition) == Availability.AVAILABLE) {
                accept(player, definition);
            }
        }
    }

    public boolean abandon(Player player, QuestDefinition definition) {
        QuestProgress progress = progressOf(player.getUniqueId(), definition.id()).orElse(null);
        // Only active quests can be abandoned, so a completed but unclaimed quest returns false
        // here.
        if (progress == null || !progress.isActive()) {
            return false;
        }
        // The entry leaves memory at once. The database row is deleted asynchronously, and a
        // failure there is only logged.
        journalOf(player.getUniqueId()).remove(definition.id());
        UUID playerId = player.getUniqueId();
        String questId = definition.id();
        tasks.async(() -> {
            try {
                repository.delete(playerId, questId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to delete quest " + questId, exception);
            }
        });
        messages.send(player, "quest.abandoned", Placeholders.create()
                .withMarkup("quest", definition.displayName())
                .build());
        return true;
    }

    // -- progress -------------------------------------------------------------

    /**
     * Routes a game event to every active quest that cares about it.
     *
     * @param amount how much the event is worth — blocks broken, items crafted
     */
    public void track(Player player, ObjectiveType type, String target, int amount) {
        // Zero amounts are dropped before any event is fired.
        if (amount == 0) {
            return;
        }

        Map<String, QuestProgress> journal = journals.get(player.getUniqueId());
        if (journal == null || journal.isEmpty()) {
            return;
        }

        // Iterate a snapshot so a quest completing mid-loop cannot throw.
        for (QuestProgress progress : List.copyOf(journal.values())) {
            if (!progress.isActive()) {
                continue;
            }
            QuestDefinition definition = registry.get(progress.questId());
            if (definition == null) {
                continue;
            }

            boolean changed = false;
            for (QuestObjective objective : definition.objectives()) {
                if (objective.type() != type || !type.matches(objective.target(), target)) {
                    continue;
                }
                int current = progress.progress(objective.index());
                // Objectives that are already satisfied are skipped, so no progress event fires
                // for them.
                if (objective.isSatisfied(current)) {
                    continue;
                }

                QuestProgressEvent event = new QuestProgressEvent(player, definition.id(), objective, current, amount);
                Bukkit.getPluginManager().callEvent(event);
                // Listeners may cancel the event or change its amount. The changed amount is what
                // gets applied, and an amount of zero after listeners means no change.
                if (event.isCancelled() || event.amount() == 0) {
                    continue;
                }

                // Gathered quantities accumulate; a state such as "alive 5
                // minutes" simply holds the value reported by the event.
                boolean advanced = type.isCumulative()
                        ? progress.advance(objective.index(), event.amount(), objective.amount())
                        : progress.set(objective.index(), event.amount(), objective.amount());
                // advance and set report whether anything changed, and the objective is announced
                // only when it did.
                if (advanced) {
                    changed = true;
                    announceObjective(player, definition, objective, progress);
                }
            }
            // There is one save and one completion check per quest, even when several objectives
            // advanced from the same event.
            if (changed) {
                save(player.getUniqueId(), progress);
                evaluate(player, definition, progress);
            }
        }
    }

    private void announceObjective(Player player, QuestDefinition definition,
                                   QuestObjective objective, QuestProgress progress) {
        // Shows the value after this event. Hidden objectives return before any message is sent.
        int current = progress.progress(objective.index());
        boolean done = objective.isSatisfied(current);
        if (!objective.isVisible(current)) {
            return;
        }

        messages.actionBar(player,
                done ? "quest.objective-complete" : "quest.objective-progress",
                Placeholders.create()
                        .withMarkup("quest", definition.displayName())
                        .with("objective", objective.description().isBlank()
                                ? objective.type().id() : objective.description())
                        .with("progress", current)
                        .with("required", objective.amount())
                        .with("percent", Numbers.percent(objective.fraction(current)))
                        .build());
    }

    /**
     * Marks a quest complete once every objective is satisfied. Deliberately
     * does not grant the reward: completing a quest and being paid for it are
     * separate, because a player should be able to see (and choose their
     * moment for) a finished quest awaiting claim.
     */
    private void evaluate(Player player, QuestDefinition definition, QuestProgress progress) {
        // Only active quests can complete. With no objectives the loop below passes at once and
        // the quest completes immediately.
        if (!progress.isActive()) {
            return;
        }
        for (QuestObjective objective : definition.objectives()) {
            if (!objective.isSatisfied(progress.progress(objective.index()))) {
                return;
            }
        }

        progress.status(QuestProgress.Status.COMPLETED);
        save(player.getUniqueId(), progress);
        messages.send(player, "quest.ready-to-claim",
                Placeholders.create().withMarkup("quest", definition.displayName()).build());

        // The sound key is read from quests.yml on every completion, with a default when it is
        // unset.
        Sounds.play(player, configs.get("quests.yml").getString("complete-sound", "entity.player.levelup"),
                1.0F, 1.3F);
    }

    // -- claiming -------------------------------------------------------------

    public boolean claim(Player player, QuestDefinition definition) {
        QuestProgress progress = progressOf(player.getUniqueId(), definition.id()).orElse(null);
        // Only a COMPLETED quest can be claimed. After a claim the status is CLAIMED, so a second
        // claim fails here.
        if (progress == null || !progress.isCompleted()) {
            messages.send(player, "quest.not-complete",
                    Placeholders.create().withMarkup("quest", definition.displayName()).build());
            return false;
        }

        // The completion count, status and next reset are set and saved before the event and
        // reward, so the claim is recorded even if awarding throws.
        progress.incrementCompletions();
        progress.status(QuestProgress.Status.CLAIMED);
        // REPEATABLE stores 0, MAIN and SIDE store Long.MAX_VALUE, and DAILY and WEEKLY store the
        // next UTC boundary.
        progress.resetsAt(definition.type().nextResetAfter(System.currentTimeMillis()));
        save(player.getUniqueId(), progress);

        // Let other plugins react before the reward is granted, and give them a
        // chance to see the running completion count.
        Bukkit.getPluginManager().callEvent(
                new QuestCompleteEvent(player, definition, progress.completions()));

        award(player, definition);
        // Broadcast only when enabled both globally and on the definition.
        if (announceCompletions && definition.announceCompletion()) {
            Bukkit.getServer().sendMessage(messages.render("quest.broadcast", Placeholders.create()
                    .with("player", player.getName())
                    .withMarkup("quest", definition.displayName())
                    .build()));
        }

        // The next link in a chain may have just become available.
        grantAutoAccepted(player.getUniqueId());
        return true;
    }

    /** Pays out a claimed quest. */
    private void award(Player player, QuestDefinition definition) {
        // Without a profile the player still gets items and currency, but luck is 0 and experience
        // and skill points are skipped.
        PlayerProfile profile = profiles.find(player).orElse(null);

        LootTable rewards = definition.rewards();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double luck = profile == null ? 0.0 : profile.stats().get(Stat.LUCK);

        for (ItemStack stack : rewards.roll(items, luck, random)) {
            // Items that do not fit in the inventory are dropped at the player's location.
            player.getInventory().addItem(stack).values()
                    .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }

        double currency = rewards.rollCurrency(random);
        double experience = rewards.rollExperience(random);

        // A zero or negative roll never reaches the economy.
        if (currency > 0) {
            economy.deposit(player, currency);
        }
        double granted = 0.0;
        if (experience > 0 && profile != null) {
            // The message reports what levels.award returns, which stays 0 when no experience was
            // given.
            granted = levels.award(profile, experience, "quest");
        }
        if (definition.rewardSkillPoints() > 0 && profile != null) {
            profile.addSkillPoints(definition.rewardSkillPoints());
        }

        for (String command : definition.completionCommands()) {
            // Runs as console, with every "<player>" in the command replaced by the player's name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("<player>", player.getName()));
        }

        messages.send(player, "quest.claimed", Placeholders.create()
                .withMarkup("quest", definition.displayName())
                .with("currency", economy.format(currency))
                .with("experience", Numbers.compact(granted))
                .with("skill_points", definition.rewardSkillPoints())
                .build());
    }

    // -- maintenance ----------------------------------------------------------

    private void applyDueResets() {
        // One timestamp is used for the whole sweep, so all journals are compared against the same
        // instant.
        long now = System.currentTimeMillis();
        journals.forEach((playerId, journal) -> {
            boolean any = false;
            for (QuestProgress progress : journal.values()) {
                if (progress.isResetDue(now)) {
                    progress.reset();
                    save(playerId, progress);
                    any = true;
                }
            }
            // Progress is reset and saved even when the player is not online. The message and
            // auto-accept need an online player and run once per player, however many quests
            // reset.
            if (any) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    messages.send(player, "quest.reset");
                    grantAutoAccepted(playerId);
                }
            }
        });
    }

    /** Schedules an asynchronous write of the quest's current state. */
    private void save(UUID playerId, QuestProgress progress) {
        progress.markDirty();
        // Snapshot the values needed for the write so the async task does not
        // read a record the main thread is still mutating.
        String questId = progress.questId();
        QuestProgress.Status status = progress.status();
        String counters = progress.encodeCounters();
        long startedAt = progress.startedAt();
        long completedAt = progress.completedAt();
        long resetsAt = progress.resetsAt();
        int completions = progress.completions();

        QuestProgress snapshot = new QuestProgress(questId, progress.objectiveCount());
        snapshot.decodeCounters(counters);
        snapshot.status(status);
        snapshot.startedAt(startedAt);
        snapshot.completedAt(completedAt);
        snapshot.resetsAt(resetsAt);
        snapshot.completions(completions);
        progress.clearDirty();

        tasks.async(() -> {
            try {
                repository.save(playerId, snapshot);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to save quest " + questId, exception);
            }
        });
    }

    private void autosave() {
        journals.forEach((playerId, journal) -> {
            List<QuestProgress> dirty = new ArrayList<>();
            for (QuestProgress progress : journal.values()) {
                if (progress.isDirty()) {
                    dirty.add(progress);
                    progress.clearDirty();
                }
            }
            if (!dirty.isEmpty()) {
                tasks.async(() -> writeAll(playerId, dirty));
            }
        });
    }

    /**
     * Failures are logged and not retried.
     */
    private void writeAll(UUID playerId, List<QuestProgress> entries) {
        try {
            repository.saveAll(playerId, entries);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Unable to save quests for " + playerId, exception);
        }
    }

    /** Maps an {@link Availability} to a message a player should actually see. */
    public String messageKeyFor(Availability verdict) {
        // A switch expression must cover every constant, so a new Availability value fails to
        // compile until it gets a key here.
        return switch (verdict) {
            case AVAILABLE -> "quest.accepted";
            case UNKNOWN_QUEST -> "quest.unknown";
            case ALREADY_ACTIVE -> "quest.already-active";
            case ALREADY_COMPLETED -> "quest.already-completed";
            case AWAITING_RESET -> "quest.awaiting-reset";
            case LEVEL_TOO_LOW -> "quest.level-too-low";
            case WRONG_CLASS -> "quest.wrong-class";
            case MISSING_PREREQUISITE -> "quest.missing-prerequisite";
            case JOURNAL_FULL -> "quest.journal-full";
        };
    }

    public int maximumActiveQuests() {
        return maximumActiveQuests;
    }

    @Override
    public void stop() {
        if (resetTicker != null) {
            resetTicker.cancel();
            resetTicker = null;
        }
        if (autosaveTicker != null) {
            autosaveTicker.cancel();
            autosaveTicker = null;
        }
        // writeAll is called directly, so these writes run on the calling thread and finish before
        // the maps are cleared.
        journals.forEach((playerId, journal) -> {
            if (!journal.isEmpty()) {
                writeAll(playerId, new ArrayList<>(journal.values()));
            }
        });
        journals.clear();
        registry.clear();
    }
}
