/*
 * Runs player guilds for a Bukkit plugin: it keeps an in-memory index of guilds and of the guild
 * each player belongs to, and applies command-style operations to that index. start must run
 * first: it calls reload to read ranks, upgrades and limits, registers the stat listener, loads
 * every guild from the repository and schedules autosave. Each public operation checks its
 * preconditions in a fixed order and reports the first failure through notify. It then changes the
 * Guild, saves it on an async task through persist, broadcasts a message and calls recalculate for
 * the players whose guild bonuses changed. onStatsRecalculated is where recalculate's effect
 * lands, since it rebuilds every GUILD stat modifier from the membership index. stop unregisters
 * the listener, saves every guild synchronously and empties all state.
 */
package com.garvevel.social;

import com.garvevel.api.event.GuildChangeEvent;
import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Numbers;
import com.garvevel.hook.VaultHook;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;
import com.garvevel.stat.StatService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Player guilds: {@linkplain Guild guilds}, their purchasable upgrades, the
 * ranked roster, their bank, their joint experience and the stat bonuses they
 * grant.
 *
 * <p>{@link #onStatsRecalculated} adds every purchased upgrade's bonus under
 * {@link ModifierSource#GUILD}.
 */
public final class GuildService implements Service, Reloadable, Listener {

    /** Outcome of a guild command. */
    public enum Result {
        /**
         * notify sends no message for OK; every other constant maps to its own "guild." message
         * key there.
         */
        OK,
        DISABLED,
        ALREADY_IN_GUILD,
        NOT_IN_GUILD,
        NO_PERMISSION,
        NAME_TAKEN,
        NAME_INVALID,
        TAG_INVALID,
        TARGET_IN_GUILD,
        GUILD_FULL,
        NO_INVITE,
        NOT_A_MEMBER,
        CANNOT_AFFORD,
        UNKNOWN_RANK,
        UNKNOWN_UPGRADE,
        UPGRADE_MAXED,
        LEVEL_TOO_LOW,
        /**
         * create and join return this directly, without notify, when a listener cancels their
         * GuildChangeEvent.
         */
        CANCELLED,
        /**
         * Only invite produces this, when a player invites themselves.
         */
        SELF
    }

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final StatService stats;
    /**
     * Every money movement goes through this hook: the creation fee, bank deposits from a player's
     * account and bank withdrawals paid back to one.
     */
    private final VaultHook economy;
    /**
     * loadAll runs once in start, save and saveRoster run in persist and stop, and delete runs in
     * dissolve.
     */
    private final GuildRepository repository;

    /**
     * Keyed by guild id, in insertion order, so byName and invitingGuild return the first match in
     * load or creation order.
     */
    private final Map<UUID, Guild> guilds = new LinkedHashMap<>();
    /**
     * Maps player id to guild id, and guildOf reads only this map. Every path that adds or removes
     * a member updates both this map and the Guild's own roster, and the two must stay in step.
     */
    private final Map<UUID, UUID> membership = new LinkedHashMap<>();
    /**
     * Keyed by lower-cased rank id and rebuilt on each reload; loadRanks adds the "leader" entry
     * last, so it is present after any reload.
     */
    private final Map<String, GuildRank> ranks = new LinkedHashMap<>();
    /**
     * Keyed by lower-cased upgrade id in config order; memberSlots and the stat listener both walk
     * it. A Guild stores only the level it owns of each id.
     */
    private final Map<String, Upgrade> upgrades = new LinkedHashMap<>();

    /**
     * These values are only defaults until reload, which overwrites each one with a clamped config
     * value.
     */
    private boolean enabled = true;
    private int baseMemberSlots = 10;
    private int maximumNameLength = 24;
    private int maximumTagLength = 6;
    private double creationCost;
    /**
     * The rank id given to every joiner, and the fallback in rankOf when a member's stored rank id
     * is not configured.
     */
    private String defaultRank = "member";
    /**
     * An expression in the variable "level", evaluated by experienceForLevel.
     */
    private String levelCurve = "1000 * level * level";
    private int maximumLevel = 20;
    private int storageRows = 3;
    private double experiencePerKill = 1.0;
    /**
     * Turned into an absolute expiry time in invite.
     */
    private int inviteTimeoutSeconds = 120;

    /**
     * A purchasable guild upgrade.
     *
     * @param bonuses formulas granting a flat stat bonus
     * @param multipliers formulas granting a total multiplier
     * @param memberSlots additional roster slots gained per owned level
     */
    public record Upgrade(
            String id,
            String displayName,
            List<String> description,
            Material icon,
            int menuSlot,
            int maximumLevel,
            int requiredGuildLevel,
            String costFormula,
            Map<Stat, String> bonuses,
            Map<Stat, String> multipliers,
            int memberSlots) {}

    /**
     * The constructor only stores dependencies; nothing is read or registered until start.
     */
    public GuildService(
            final Plugin plugin,
            final ConfigService configs,
            final MessageService messages,
            final TaskService tasks,
            final ProfileService profiles,
            final StatService stats,
            final VaultHook economy,
            final GuildRepository repository) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.stats = stats;
        this.economy = economy;
        this.repository = repository;
    }

    @Override
    public void start() {
        // reload runs first so ranks and upgrades exist before loaded guilds are resolved or any
        // stat event reaches the listener.
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        try {
            // If loading fails, the error is logged and the service carries on with whatever was
            // indexed before the failure.
            for (final Guild guild : repository.loadAll()) {
                guilds.put(guild.guildId(), guild);
                // Membership is rebuilt from each guild's member list; a player listed by two
                // guilds ends up mapped to the one loaded later.
                guild.memberIds().forEach(member -> membership.put(member, guild.guildId()));
            }
            plugin.getLogger().info("Loaded " + guilds.size() + " guild(s).");
        } catch (final SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Unable to load guilds", exception);
        }
        // Minutes become ticks at 60 seconds times 20 ticks per second, with at least one minute;
        // the default 5 gives 6000 ticks. That value is both the first delay and the period.
        final long autosave = Math.max(1, configs.get("guilds.yml").getLong("autosave-minutes", 5)) * 60L * 20L;
        tasks.timer(this::autosave, autosave, autosave);
    }

    @Override
    public void reload() {
        // Each value is clamped to a floor, and storage rows also to a ceiling. For example
        // base-member-slots 1 becomes 2 and storage.rows 9 becomes 6.
        final ConfigFile config = configs.get("guilds.yml");
        enabled = config.getBoolean("enabled", true);
        baseMemberSlots = Math.max(2, config.getInt("base-member-slots", 10));
        maximumNameLength = Math.max(3, config.getInt("name.maximum-length", 24));
        maximumTagLength = Math.max(1, config.getInt("tag.maximum-length", 6));
        creationCost = Math.max(0, config.getDouble("creation-cost", 50_000D));
        // Lower-cased so it matches the rank map's keys.
        defaultRank = config.getString("default-rank", "member").toLowerCase(Locale.ROOT);
        levelCurve = config.getString("level-curve", "1000 * level * level");
        maximumLevel = Math.max(1, config.getInt("maximum-level", 20));
        storageRows = Math.max(1, Math.min(6, config.getInt("storage.rows", 3)));
        experiencePerKill = Math.max(0, config.getDouble("experience.per-kill", 1D));
        inviteTimeoutSeconds = Math.max(10, config.getInt("invite-timeout-seconds", 120));

        loadRanks(config.section("ranks"));
        loadUpgrades(config.section("upgrades"));
    }

    private void loadRanks(final ConfigurationSection section) {
        // Clearing first removes ranks deleted from the config; members who still hold such an id
        // fall back to defaultRank through rankOf.
        ranks.clear();
        for (final String id : section.getKeys(false)) {
            final ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) {
                continue;
            }
            // An unknown permission name is logged and skipped; the rank is still created with the
            // permissions that did resolve.
            final Set<GuildRank.Permission> permissions = EnumSet.noneOf(GuildRank.Permission.class);
            for (final String raw : entry.getStringList("permissions")) {
                final GuildRank.Permission permission = GuildRank.Permission.byId(raw);
                if (permission == null) {
                    plugin.getLogger().warning("Guild rank '" + id + "' names unknown permission '" + raw + "'.");
                    continue;
                }
                permissions.add(permission);
            }
            // Both the key and the id are lower-cased so rank lookups ignore case, while the
            // display name keeps the config's spelling.
            ranks.put(id.toLowerCase(Locale.ROOT), new GuildRank(
                    id.toLowerCase(Locale.ROOT),
                    entry.getString("display-name", id),
                    entry.getInt("weight", 0),
                    permissions));
        }
        // Leadership is always present, regardless of what the ranks section holds.
        ranks.put("leader", GuildRank.leader(configs.get("guilds.yml").getString("leader-display-name", "Leader")));
    }

    private void loadUpgrades(final ConfigurationSection section) {
        // Guilds store upgrade levels by id, so an upgrade removed here stops counting towards
        // member slots and bonuses for every guild.
        upgrades.clear();
        for (final String id : section.getKeys(false)) {
            final ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) {
                continue;
            }
            // matchMaterial returns null for an unknown name, and the record construction below
            // replaces that with NETHER_STAR.
            final Material icon = Material.matchMaterial(entry.getString("icon", "NETHER_STAR"));
            final Map<Stat, String> bonuses = new LinkedHashMap<>();
            final ConfigurationSection bonusSection = entry.getConfigurationSection("bonuses");
            if (bonusSection != null) {
                for (final String key : bonusSection.getKeys(false)) {
                    // An unknown bonus stat id is logged and left out; known ones keep their
                    // formula text, "0" if the value is missing.
                    Stat.byId(key).ifPresentOrElse(
                            stat -> bonuses.put(stat, bonusSection.getString(key, "0")),
                            () -> plugin.getLogger().warning(
                                    "Guild upgrade '" + id + "' names unknown stat '" + key + "'."));
                }
            }
            final Map<Stat, String> multipliers = new LinkedHashMap<>();
            final ConfigurationSection multiplierSection = entry.getConfigurationSection("multipliers");
            if (multiplierSection != null) {
                for (final String key : multiplierSection.getKeys(false)) {
                    // Unknown multiplier stat ids are skipped here without a log line.
                    Stat.byId(key).ifPresent(stat -> multipliers.put(stat, multiplierSection.getString(key, "0")));
                }
            }
            // maximum-level and required-guild-level are floored at 1, member-slots at 0, and slot
            // defaults to -1. Map.copyOf makes both formula maps immutable.
            upgrades.put(id.toLowerCase(Locale.ROOT), new Upgrade(
                    id.toLowerCase(Locale.ROOT),
                    entry.getString("display-name", id),
                    entry.getStringList("description"),
                    icon == null ? Material.NETHER_STAR : icon,
                    entry.getInt("slot", -1),
                    Math.max(1, entry.getInt("maximum-level", 5)),
                    Math.max(1, entry.getInt("required-guild-level", 1)),
                    entry.getString("cost", "10000 * level"),
                    Map.copyOf(bonuses),
                    Map.copyOf(multipliers),
                    Math.max(0, entry.getInt("member-slots", 0))));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int storageRows() {
        return storageRows;
    }

    // region Lookups

    /** Returns the guild a player belongs to, if any. */
    public Optional<Guild> guildOf(final UUID playerId) {
        // A player whose guild id is no longer in the guild map gets an empty result rather than
        // an error.
        final UUID guildId = membership.get(playerId);
        return guildId == null ? Optional.empty() : Optional.ofNullable(guilds.get(guildId));
    }

    /** Returns a guild by name, ignoring case. */
    public Optional<Guild> byName(final String name) {
        if (name == null) {
            return Optional.empty();
        }
        final String normalised = name.toLowerCase(Locale.ROOT);
        // A linear scan comparing the lower-cased name with each guild's normalisedName; the first
        // match in map order wins.
        return guilds.values().stream().filter(guild -> guild.normalisedName().equals(normalised)).findFirst();
    }

    public List<Guild> all() {
        // A snapshot, so callers cannot change the index through it.
        return List.copyOf(guilds.values());
    }

    public List<String> names() {
        // A new mutable list in map order, built on each call.
        final List<String> names = new ArrayList<>(guilds.size());
        guilds.values().forEach(guild -> names.add(guild.name()));
        return names;
    }

    public Optional<GuildRank> rank(final String id) {
        // Lower-cased to match the keys loadRanks wrote.
        return id == null ? Optional.empty() : Optional.ofNullable(ranks.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<GuildRank> ranks() {
        return List.copyOf(ranks.values());
    }

    /** Returns the rank a member actually holds, resolving the leader. */
    public GuildRank rankOf(final Guild guild, final UUID playerId) {
        // The leader is checked first, so whatever rank id the roster stores for the leader is
        // never consulted.
        if (guild.isLeader(playerId)) {
            return ranks.get("leader");
        }
        // A stored rank id that is missing from the config resolves to defaultRank. If defaultRank
        // is not configured either, the result is null.
        return ranks.getOrDefault(guild.rankIdOf(playerId), ranks.get(defaultRank));
    }

    public boolean can(final Guild guild, final UUID playerId, final GuildRank.Permission permission) {
        final GuildRank rank = rankOf(guild, playerId);
        // A null rank from rankOf grants nothing.
        return rank != null && rank.can(permission);
    }

    public Optional<Upgrade> upgrade(final String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(upgrades.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<Upgrade> upgrades() {
        return List.copyOf(upgrades.values());
    }

    /** The roster capacity of a guild, including slot granting upgrades. */
    public int memberSlots(final Guild guild) {
        // Capacity is the base plus slots per level times owned level for each upgrade. For
        // example, base 10 plus an upgrade granting 2 slots owned at level 3 gives 16.
        int slots = baseMemberSlots;
        for (final Upgrade upgrade : upgrades.values()) {
            slots += upgrade.memberSlots() * guild.upgradeLevel(upgrade.id());
        }
        return slots;
    }

    /** Experience required to advance from {@code level} to the next. */
    public double experienceForLevel(final int level) {
        // A formula that fails to evaluate gives 0, and the floor raises any result to at least 1.
        // With the default curve, level 3 needs 1000 × 3 × 3 = 9000.
        return Math.max(
                1D,
                ExpressionEvaluator.evaluateOrDefault(levelCurve, Map.of("level", (double) level), 0D));
    }

    public int maximumLevel() {
        return maximumLevel;
    }

    // endregion
    // region Creation, invitation and membership

    /** Creates a guild, charging {@link #creationCost}. */
    public Result create(final Player leader, final String name, final String tag) {
        // Checks run in order: feature enabled, leader not already in a guild, name, tag, name not
        // taken, then funds.
        if (!enabled) {
            return notify(leader, Result.DISABLED, null, null);
        }
        if (guildOf(leader.getUniqueId()).isPresent()) {
            return notify(leader, Result.ALREADY_IN_GUILD, null, null);
        }
        // Names allow letters, digits, spaces, underscores and hyphens up to the maximum length.
        // The blank check rejects all-space names, which the pattern alone would accept.
        if (name == null || name.isBlank() || name.length() > maximumNameLength || !name.matches("[A-Za-z0-9 _-]+")) {
            return notify(leader, Result.NAME_INVALID, null, null);
        }
        // Tags allow only letters and digits, up to maximumTagLength.
        if (tag == null || tag.isBlank() || tag.length() > maximumTagLength || !tag.matches("[A-Za-z0-9]+")) {
            return notify(leader, Result.TAG_INVALID, null, null);
        }
        // byName ignores case, so "Foo" is taken when "foo" exists.
        if (byName(name).isPresent()) {
            return notify(leader, Result.NAME_TAKEN, null, null);
        }
        // Funds are checked before the event is fired. The actual withdrawal happens only after
        // the event passes, and a failed withdrawal is also reported as CANNOT_AFFORD.
        if (creationCost > 0 && !economy.has(leader, creationCost)) {
            return notify(leader, Result.CANNOT_AFFORD, null, null);
        }

        // The guild exists as an object so listeners can inspect it, but it is indexed only after
        // the event and the payment both succeed.
        final Guild guild = new Guild(UUID.randomUUID(), name, tag, leader.getUniqueId());
        final GuildChangeEvent event = new GuildChangeEvent(guild, leader, GuildChangeEvent.Action.CREATE);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Result.CANCELLED;
        }
        if (creationCost > 0 && !economy.withdraw(leader, creationCost)) {
            return notify(leader, Result.CANNOT_AFFORD, null, null);
        }

        guilds.put(guild.guildId(), guild);
        membership.put(leader.getUniqueId(), guild.guildId());
        // The roster is written because the leader is its first member.
        persist(guild, true);
        messages.send(
                leader,
                "guild.created",
                Placeholders.create()
                        .with("guild", guild.name())
                        .with("tag", guild.tag())
                        .with("cost", economy.format(creationCost))
                        .build());
        // Recalculating removes any stale GUILD modifiers and applies this guild's, which has no
        // upgrades yet.
        recalculate(leader);
        return Result.OK;
    }

    /** Invites a player to the inviter's guild. */
    public Result invite(final Player inviter, final Player target) {
        final Guild guild = guildOf(inviter.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(inviter, Result.NOT_IN_GUILD, null, null);
        }
        // The SELF check runs before the permission check, so a member without invite permission
        // who targets themselves gets SELF.
        if (inviter.equals(target)) {
            return notify(inviter, Result.SELF, guild, null);
        }
        if (!can(guild, inviter.getUniqueId(), GuildRank.Permission.INVITE)) {
            return notify(inviter, Result.NO_PERMISSION, guild, null);
        }
        if (guildOf(target.getUniqueId()).isPresent()) {
            return notify(inviter, Result.TARGET_IN_GUILD, guild, target);
        }
        // Capacity is checked here against the current size; join checks it again because slots
        // may fill before the invite is accepted.
        if (guild.size() >= memberSlots(guild)) {
            return notify(inviter, Result.GUILD_FULL, guild, null);
        }
        // Expiry is stored as epoch milliseconds; the default 120 seconds sets it to now plus
        // 120000.
        guild.invite(target.getUniqueId(), System.currentTimeMillis() + inviteTimeoutSeconds * 1_000L);
        messages.send(inviter, "guild.invite-sent", Placeholders.of("player", target.getName()));
        messages.send(
                target,
                "guild.invite-received",
                Placeholders.create()
                        .with("guild", guild.name())
                        .with("player", inviter.getName())
                        .with("seconds", inviteTimeoutSeconds)
                        .build());
        return Result.OK;
    }

    /** Finds a pending invitation for a player. */
    public Optional<Guild> invitingGuild(final UUID playerId) {
        // Returns the first guild, in map order, whose hasInvite is true for the player.
        return guilds.values().stream().filter(guild -> guild.hasInvite(playerId)).findFirst();
    }

    /** Accepts an invitation to a specific guild. */
    public Result join(final Player player, final Guild guild) {
        // Order of checks: the player is not already in a guild, the guild has an invite for them,
        // and there is a free slot. Then the event fires.
        if (guildOf(player.getUniqueId()).isPresent()) {
            return notify(player, Result.ALREADY_IN_GUILD, null, null);
        }
        if (guild == null || !guild.hasInvite(player.getUniqueId())) {
            return notify(player, Result.NO_INVITE, null, null);
        }
        if (guild.size() >= memberSlots(guild)) {
            return notify(player, Result.GUILD_FULL, guild, null);
        }

        final GuildChangeEvent event = new GuildChangeEvent(guild, player, GuildChangeEvent.Action.JOIN);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Result.CANCELLED;
        }
        // The new member gets defaultRank, and the current capacity is passed to Guild.add.
        guild.add(player.getUniqueId(), defaultRank, memberSlots(guild));
        membership.put(player.getUniqueId(), guild.guildId());
        persist(guild, true);
        // The broadcast runs after the member is added to the roster.
        broadcast(guild, "guild.joined", Placeholders.of("player", player.getName()));
        // A blank message of the day is not sent to the joiner.
        if (!guild.motd().isBlank()) {
            messages.send(player, "guild.motd", Placeholders.of("motd", guild.motd()));
        }
        recalculate(player);
        return Result.OK;
    }

    /** Leaves the guild. Dissolves it once it is left empty. */
    public Result leave(final Player player) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        Bukkit.getPluginManager().callEvent(new GuildChangeEvent(guild, player, GuildChangeEvent.Action.LEAVE));
        // The last member takes the storage back, as disband hands it out, while still listed.
        if (guild.size() == 1) {
            returnStorage(guild);
        }

        // Membership is removed before recalculate, so onStatsRecalculated finds no guild and only
        // strips the GUILD modifiers.
        membership.remove(player.getUniqueId());
        // remove reports whether the roster became empty; that decides between dissolving the
        // guild and saving it.
        final boolean empty = guild.remove(player.getUniqueId());
        messages.send(player, "guild.left", Placeholders.of("guild", guild.name()));
        recalculate(player);

        if (empty) {
            // An emptied guild is deleted through dissolve instead of being saved.
            dissolve(guild);
            return Result.OK;
        }
        persist(guild, true);
        // The leaver is already off the roster, so the member-left broadcast goes only to those
        // who stay.
        broadcast(guild, "guild.member-left", Placeholders.of("player", player.getName()));
        return Result.OK;
    }

    /** Removes a member by force. */
    public Result kick(final Player actor, final OfflinePlayer target) {
        final Guild guild = guildOf(actor.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(actor, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, actor.getUniqueId(), GuildRank.Permission.KICK)) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }
        // The target may be offline, since an OfflinePlayer is accepted. Targeting yourself is
        // reported as NOT_A_MEMBER.
        if (!guild.contains(target.getUniqueId()) || actor.getUniqueId().equals(target.getUniqueId())) {
            return notify(actor, Result.NOT_A_MEMBER, guild, null);
        }
        // Only a rank strictly above the target may remove them.
        if (!rankOf(guild, actor.getUniqueId()).outranks(rankOf(guild, target.getUniqueId()))) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }

        Bukkit.getPluginManager().callEvent(new GuildChangeEvent(guild, target, GuildChangeEvent.Action.KICK));
        // Membership is cleared before the online target is recalculated, so their GUILD modifiers
        // are dropped.
        membership.remove(target.getUniqueId());
        guild.remove(target.getUniqueId());
        persist(guild, true);
        // An offline player's name can be null, so "?" is used in the message.
        broadcast(guild, "guild.member-kicked", Placeholders.of("player", target.getName() == null ? "?" : target.getName()));
        final Player online = target.getPlayer();
        if (online != null) {
            messages.send(online, "guild.kicked", Placeholders.of("guild", guild.name()));
            // Only an online target is recalculated now; an offline one loses the modifiers at the
            // next recalculation, because the membership entry is gone.
            recalculate(online);
        }
        return Result.OK;
    }

    /** Sets a member's rank; both the new rank and the member's current one must be below the actor's. */
    public Result setRank(final Player actor, final OfflinePlayer target, final String rankId) {
        final Guild guild = guildOf(actor.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(actor, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, actor.getUniqueId(), GuildRank.Permission.PROMOTE)) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }
        if (!guild.contains(target.getUniqueId())) {
            return notify(actor, Result.NOT_A_MEMBER, guild, null);
        }
        // The rank id is lower-cased to match the rank map's keys; a null id becomes an empty key.
        final GuildRank rank = ranks.get(rankId == null ? "" : rankId.toLowerCase(Locale.ROOT));
        // The leader rank cannot be assigned here; transferLeadership is the only path to it.
        if (rank == null || rank.id().equals("leader")) {
            return notify(actor, Result.UNKNOWN_RANK, guild, null);
        }
        final GuildRank actorRank = rankOf(guild, actor.getUniqueId());
        // The actor must outrank both the new rank and the target's current one. So nobody can
        // promote to their own level or above, or change someone at or above it.
        if (!actorRank.outranks(rank) || !actorRank.outranks(rankOf(guild, target.getUniqueId()))) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }

        guild.rank(target.getUniqueId(), rank.id());
        persist(guild, true);
        Bukkit.getPluginManager().callEvent(new GuildChangeEvent(guild, target, GuildChangeEvent.Action.PROMOTE));
        broadcast(
                guild,
                "guild.rank-changed",
                Placeholders.create()
                        .with("player", target.getName() == null ? "?" : target.getName())
                        .with("rank", rank.displayName())
                        .build());
        return Result.OK;
    }

    /**
     * Only the current leader may transfer, and only to a member. Afterwards the former leader's
     * rank comes from the rank id the roster stores for them, through rankOf.
     */
    public Result transferLeadership(final Player actor, final OfflinePlayer target) {
        final Guild guild = guildOf(actor.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(actor, Result.NOT_IN_GUILD, null, null);
        }
        if (!guild.isLeader(actor.getUniqueId())) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }
        if (!guild.contains(target.getUniqueId())) {
            return notify(actor, Result.NOT_A_MEMBER, guild, null);
        }
        // The roster is saved because the leader field changed.
        guild.leader(target.getUniqueId());
        persist(guild, true);
        broadcast(guild, "guild.new-leader", Placeholders.of("player", target.getName() == null ? "?" : target.getName()));
        return Result.OK;
    }

    /** Deletes the guild. Only its leader may do this. */
    public Result disband(final Player actor) {
        final Guild guild = guildOf(actor.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(actor, Result.NOT_IN_GUILD, null, null);
        }
        if (!guild.isLeader(actor.getUniqueId())) {
            return notify(actor, Result.NO_PERMISSION, guild, null);
        }
        // The broadcast and returnStorage run before dissolve, while the roster and membership
        // still list every member.
        Bukkit.getPluginManager().callEvent(new GuildChangeEvent(guild, actor, GuildChangeEvent.Action.DISBAND));

        broadcast(guild, "guild.disbanded", Placeholders.of("guild", guild.name()));
        returnStorage(guild);
        dissolve(guild);
        return Result.OK;
    }

    private void returnStorage(final Guild guild) {
        // With nobody online or an empty storage, it returns without handing anything out.
        final List<Player> online = guild.onlineMembers();
        if (online.isEmpty() || guild.storage().isEmpty()) {
            return;
        }
        int index = 0;
        for (final ItemStack stack : guild.storage()) {
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            // Items are dealt round-robin over non-empty stacks only. With 3 players online and 5
            // stacks, players 0, 1, 2, 0 and 1 receive them.
            final Player recipient = online.get(index++ % online.size());
            // addItem returns what did not fit in the inventory, and that is dropped at the
            // recipient's feet.
            recipient.getInventory().addItem(stack).values().forEach(
                    leftover -> recipient.getWorld().dropItemNaturally(recipient.getLocation(), leftover));
        }
        // Storage is emptied after the items are handed out, so the same items are not also kept
        // in the guild.
        guild.storage().clear();
    }

    private void dissolve(final Guild guild) {
        for (final UUID member : guild.memberIds()) {
            // Membership is removed before each recalculation so the listener no longer finds the
            // guild.
            membership.remove(member);
            // Stats reference the guild, which is about to disappear.
            final Player online = Bukkit.getPlayer(member);
            if (online != null) {
                recalculate(online);
            }
        }
        // The guild leaves the index at once on this thread, while the repository delete runs
        // asynchronously and a failure there is only logged.
        guilds.remove(guild.guildId());
        tasks.async(() -> {
            try {
                repository.delete(guild);
            } catch (final SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to delete a guild", exception);
            }
        });
    }

    // endregion
    // region Bank and upgrades

    /** Deposits a player's own money into the guild bank. */
    public Result depositBank(final Player player, final double amount) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, player.getUniqueId(), GuildRank.Permission.DEPOSIT_BANK)) {
            return notify(player, Result.NO_PERMISSION, guild, null);
        }
        // Short-circuit order: a non-positive amount is rejected without touching the economy,
        // then the balance is checked, then the money is withdrawn.
        if (amount <= 0 || !economy.has(player, amount) || !economy.withdraw(player, amount)) {
            return notify(player, Result.CANNOT_AFFORD, guild, null);
        }
        guild.depositBank(amount);
        // Only the guild row is saved, since the roster did not change.
        persist(guild, false);
        broadcast(
                guild,
                "guild.bank-deposit",
                Placeholders.create()
                        .with("player", player.getName())
                        .with("amount", economy.format(amount))
                        .with("balance", economy.format(guild.bank()))
                        .build());
        return Result.OK;
    }

    /** Withdraws guild bank money into a player's account. */
    public Result withdrawBank(final Player player, final double amount) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, player.getUniqueId(), GuildRank.Permission.WITHDRAW_BANK)) {
            return notify(player, Result.NO_PERMISSION, guild, null);
        }
        // Reading from its use here, guild.withdrawBank returns false when the bank cannot cover
        // the amount, leaving the balance unchanged.
        if (amount <= 0 || !guild.withdrawBank(amount)) {
            return notify(player, Result.CANNOT_AFFORD, guild, null);
        }
        // If paying the player fails, the amount goes back into the bank and the result is
        // DISABLED.
        if (!economy.deposit(player, amount)) {
            guild.depositBank(amount);
            return notify(player, Result.DISABLED, guild, null);
        }
        persist(guild, false);
        broadcast(
                guild,
                "guild.bank-withdraw",
                Placeholders.create()
                        .with("player", player.getName())
                        .with("amount", economy.format(amount))
                        .with("balance", economy.format(guild.bank()))
                        .build());
        return Result.OK;
    }

    public Result setMotd(final Player player, final String motd) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, player.getUniqueId(), GuildRank.Permission.SET_MOTD)) {
            return notify(player, Result.NO_PERMISSION, guild, null);
        }
        // The text is stored as given; join shows it only when it is not blank.
        guild.motd(motd);
        persist(guild, false);
        broadcast(guild, "guild.motd-set", Placeholders.of("motd", guild.motd()));
        return Result.OK;
    }

    /** Adds experience directly, applying any levels crossed. */
    public void addExperience(final Guild guild, final double amount) {
        // Non-positive amounts and guilds already at the level cap gain nothing.
        if (amount <= 0 || guild.level() >= maximumLevel) {
            return;
        }
        guild.addExperience(amount);
        boolean levelled = false;
        // Several levels can be crossed in one call, and the leftover experience carries over.
        // With the default curve, a level 1 guild with 0 experience that gains 5000 pays 1000 to
        // reach level 2, pays 4000 to reach level 3, then stops with 0, because level 3 needs
        // 9000.
        while (guild.level() < maximumLevel && guild.experience() >= experienceForLevel(guild.level())) {
            guild.experience(guild.experience() - experienceForLevel(guild.level()));
            guild.level(guild.level() + 1);
            levelled = true;
        }
        if (levelled) {
            // The event fires once per call however many levels were gained, and the leader stands
            // in as its player.
            Bukkit.getPluginManager().callEvent(new GuildChangeEvent(
                    guild, Bukkit.getOfflinePlayer(guild.leader()), GuildChangeEvent.Action.LEVEL_UP));
            broadcast(
                    guild,
                    "guild.level-up",
                    Placeholders.create().with("guild", guild.name()).with("level", guild.level()).build());
            // Online members are recalculated because upgrade formulas can read guild_level.
            guild.onlineMembers().forEach(this::recalculate);
            persist(guild, false);
        }
    }

    /** The cost of the next level of an upgrade. */
    public double upgradeCost(final Upgrade upgrade, final int nextLevel) {
        // The formula gets the next level as "level". A result that fails to evaluate, or is
        // negative, becomes 0. The default "10000 * level" makes level 3 cost 30000.
        return Math.max(
                0D,
                ExpressionEvaluator.evaluateOrDefault(
                        upgrade.costFormula(), Map.of("level", (double) nextLevel), 0D));
    }

    /** Buys the next level of an upgrade for the guild. */
    public Result purchaseUpgrade(final Player player, final String upgradeId) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        if (!can(guild, player.getUniqueId(), GuildRank.Permission.PURCHASE_UPGRADE)) {
            return notify(player, Result.NO_PERMISSION, guild, null);
        }
        final Upgrade upgrade = upgrades.get(upgradeId == null ? "" : upgradeId.toLowerCase(Locale.ROOT));
        if (upgrade == null) {
            return notify(player, Result.UNKNOWN_UPGRADE, guild, null);
        }
        // Order of checks: upgrade not yet maxed, guild level high enough, then the bank can pay.
        final int current = guild.upgradeLevel(upgrade.id());
        if (current >= upgrade.maximumLevel()) {
            return notify(player, Result.UPGRADE_MAXED, guild, null);
        }
        if (guild.level() < upgrade.requiredGuildLevel()) {
            return notify(player, Result.LEVEL_TOO_LOW, guild, null);
        }
        final double cost = upgradeCost(upgrade, current + 1);
        // The cost comes from the guild bank, not from the player's account.
        if (!guild.withdrawBank(cost)) {
            return notify(player, Result.CANNOT_AFFORD, guild, null);
        }
        guild.upgradeLevel(upgrade.id(), current + 1);
        persist(guild, false);
        broadcast(
                guild,
                "guild.upgrade-purchased",
                Placeholders.create()
                        .with("player", player.getName())
                        .with("upgrade", upgrade.displayName())
                        .with("level", current + 1)
                        .with("cost", economy.format(cost))
                        .build());
        // Bonus formulas read the new level, so online members are recalculated; member slots may
        // also have grown.
        guild.onlineMembers().forEach(this::recalculate);
        return Result.OK;
    }

    // endregion
    // region Stat engine integration

    @EventHandler(priority = EventPriority.NORMAL)
    public void onStatsRecalculated(final StatsRecalculatedEvent event) {
        final PlayerProfile profile = event.profile();
        final StatContainer container = profile.stats();
        // GUILD modifiers are removed on every recalculation before anything is added. That is how
        // leaving, dissolving or disabling the feature drops them.
        container.removeSource(ModifierSource.GUILD);

        final Guild guild = guildOf(profile.uniqueId()).orElse(null);
        // With the feature disabled, members keep their guild but get no bonuses.
        if (guild == null || !enabled) {
            return;
        }
        // Modifiers are labelled with the guild name.
        final String label = guild.name();
        for (final Upgrade upgrade : upgrades.values()) {
            final int level = guild.upgradeLevel(upgrade.id());
            if (level <= 0) {
                continue;
            }
            // level is this upgrade's owned level, guild_level the guild's level and members its
            // roster size. For example, a bonus "2 * level" at level 3 adds a flat 6.
            final Map<String, Double> variables = Map.of(
                    "level", (double) level,
                    "guild_level", (double) guild.level(),
                    "members", (double) guild.size());
            upgrade.bonuses().forEach((stat, formula) -> {
                final double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0D);
                // A result of zero, including a failed evaluation, adds no modifier.
                if (value != 0D) {
                    container.add(StatModifier.add(stat, ModifierSource.GUILD, value, label));
                }
            });
            upgrade.multipliers().forEach((stat, formula) -> {
                final double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0D);
                if (value != 0D) {
                    // Multipliers go on as total multipliers through multiplyTotal, not as flat
                    // bonuses.
                    container.add(StatModifier.multiplyTotal(stat, ModifierSource.GUILD, value, label));
                }
            });
        }
    }

    private void recalculate(final Player player) {
        // Players with no loaded profile are skipped.
        profiles.find(player).ifPresent(stats::recalculate);
    }

    // endregion
    // region Chat, kills and persistence

    /** Broadcasts a guild-chat line to the guild's online members. */
    public Result chat(final Player player, final String message) {
        final Guild guild = guildOf(player.getUniqueId()).orElse(null);
        if (guild == null) {
            return notify(player, Result.NOT_IN_GUILD, null, null);
        }
        // The line is rendered once and the same Component is sent to each online member.
        final Component rendered = messages.render(
                "guild.chat",
                Placeholders.create()
                        .with("guild", guild.name())
                        .with("tag", guild.tag())
                        .with("player", player.getName())
                        .with("message", message)
                        .build());
        guild.onlineMembers().forEach(member -> member.sendMessage(rendered));
        return Result.OK;
    }

    public void broadcast(final Guild guild, final String key, final TagResolver... placeholders) {
        // The same placeholders are sent to each online member.
        guild.onlineMembers().forEach(member -> messages.send(member, key, placeholders));
    }

    /** Credits a kill experience to the killer's guild. */
    public void creditKill(final Player player, final double experience) {
        // experiencePerKill scales the experience passed in, and 0 turns kill credit off; for
        // example 10 × 1.5 credits 15.
        if (experiencePerKill <= 0) {
            return;
        }
        guildOf(player.getUniqueId()).ifPresent(guild -> addExperience(guild, experience * experiencePerKill));
    }

    /**
     * Marks the guild dirty, hands the save to an async task and clears the flag straight away on
     * the calling thread; a failed save marks it dirty again on the main thread, so autosave saves
     * it once more. The roster is written only when roster is true: joins, leaves, kicks, rank
     * changes, leadership moves and creation. Bank, message-of-the-day, level, upgrade and
     * storage changes save only the guild itself.
     */
    private void persist(final Guild guild, final boolean roster) {
        guild.markDirty();
        tasks.async(() -> {
            try {
                // The guild row is written before the roster, inside the same async task.
                repository.save(guild);
                if (roster) {
                    repository.saveRoster(guild);
                }
            } catch (final SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to save guild " + guild.name(), exception);
                tasks.sync(guild::markDirty);
            }
        });
        guild.clearDirty();
    }

    /** Persists a guild after its storage changed. */
    public void persistStorage(final Guild guild) {
        // Storage changes use the plain save; the roster is not written.
        persist(guild, false);
    }

    private void autosave() {
        // pruneInvites runs on each guild on every pass, whether or not it is dirty, and only
        // dirty guilds are saved.
        for (final Guild guild : List.copyOf(guilds.values())) {
            guild.pruneInvites();
            if (guild.isDirty()) {
                persist(guild, false);
            }
        }
    }

    /** Sends the message for a result, returning the result for chaining. */
    private Result notify(final Player player, final Result result, final Guild guild, final Player other) {
        // An exhaustive switch over Result, so adding a constant requires a key here.
        final String key = switch (result) {
            case OK -> null;
            case DISABLED -> "guild.disabled";
            case ALREADY_IN_GUILD -> "guild.already-in-guild";
            case NOT_IN_GUILD -> "guild.not-in-guild";
            case NO_PERMISSION -> "guild.no-permission";
            case NAME_TAKEN -> "guild.name-taken";
            case NAME_INVALID -> "guild.name-invalid";
            case TAG_INVALID -> "guild.tag-invalid";
            case TARGET_IN_GUILD -> "guild.target-in-guild";
            case GUILD_FULL -> "guild.full";
            case NO_INVITE -> "guild.no-invite";
            case NOT_A_MEMBER -> "guild.not-a-member";
            case CANNOT_AFFORD -> "guild.cannot-afford";
            case UNKNOWN_RANK -> "guild.unknown-rank";
            case UNKNOWN_UPGRADE -> "guild.unknown-upgrade";
            case UPGRADE_MAXED -> "guild.upgrade-maxed";
            case LEVEL_TOO_LOW -> "guild.level-too-low";
            case CANCELLED -> "guild.cancelled";
            case SELF -> "guild.self";
        };
        if (key != null) {
            // Every message gets the same placeholder set, whatever the result. cost is always the
            // creation cost, and slots is the guild's capacity when a guild is known, otherwise
            // the base slot count.
            messages.send(
                    player,
                    key,
                    Placeholders.create()
                            .with("guild", guild == null ? "" : guild.name())
                            .with("player", other == null ? "" : other.getName())
                            .with("cost", economy.format(creationCost))
                            .with("maximum", maximumNameLength)
                            .with("slots", guild == null ? baseMemberSlots : memberSlots(guild))
                            .build());
        }
        return result;
    }

    /** Progress towards the next guild level, formatted for display. */
    public String progressOf(final Guild guild) {
        // A guild at the cap shows "MAX"; otherwise it shows current experience over what the
        // current level needs, both compacted.
        if (guild.level() >= maximumLevel) {
            return "MAX";
        }
        return Numbers.compact(guild.experience()) + "/" + Numbers.compact(experienceForLevel(guild.level()));
    }

    @Override
    public void stop() {
        // The listener is unregistered first, so no stat events arrive during shutdown.
        HandlerList.unregisterAll(this);
        // Saves run on the calling thread and always include the roster; a failing guild is logged
        // and the loop moves on to the next.
        for (final Guild guild : guilds.values()) {
            try {
                repository.save(guild);
                repository.saveRoster(guild);
            } catch (final SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Unable to save guild " + guild.name(), exception);
            }
        }
        // With every map emptied, a later start reloads guilds from the repository.
        guilds.clear();
        membership.clear();
        ranks.clear();
        upgrades.clear();
    }

    // endregion
}
