package com.garvevel.entity;

import com.garvevel.api.event.SummonDespawnEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.dungeon.DungeonInstance;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.social.Party;
import com.garvevel.social.PartyService;
import com.garvevel.targeting.TargetingService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks every summon in the plugin and enforces the summon caps.
 *
 * <p>The in-memory map is the fast path; the stamp written through {@link SummonKeys}
 * stays on the entity. {@link #adoptLoadedEntities()} rebuilds the map from the
 * stamps of entities already loaded in the worlds.
 *
 * <p>Besides the caps, the manager provides the primitives for cleanup, despawn,
 * ownership and behaviour.
 */
public final class SummonManager implements Service, Reloadable {
    /** Result of {@link #enforceLimits}. */
    public enum Result { OK, DISABLED, LIMIT_REACHED, TYPE_LIMIT_REACHED, INVALID_ENTITY, NO_WORLD }

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final SummonKeys keys;
    private final TargetingService targeting;

    /** entityId -> record: the fast path. Rebuilt from the stamps on adoption. */
    private final Map<UUID, SummonRecord> byEntity = new ConcurrentHashMap<>();
    /** ownerId -> entity uuids: held separately so a count is O(summons), not a world scan. */
    private final Map<UUID, List<UUID>> byOwner = new ConcurrentHashMap<>();

    private BukkitTask ticker;
    /** Total number of expired summons removed by the tick. */
    private int orphansCleaned;

    // ---- config ----
    private boolean enabled = true;
    private int maxTotal = 5;
    private Map<String, Integer> maxPerType = Map.of();
    private LimitPolicy limitPolicy = LimitPolicy.REPLACE_OLDEST;
    private double leashDistance = 40.0;

    // -- scoped + global caps --
    private int globalLimit;
    private int dungeonLimit;
    private int partyLimit;
    private DungeonService dungeons;
    private PartyService parties;

    public SummonManager(Plugin plugin, ConfigService configs, MessageService messages,
                         TaskService tasks, SummonKeys keys, TargetingService targeting) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.keys = keys;
        this.targeting = targeting;
    }

    @Override
    public void start() {
        // Config is loaded before the ticker and adoption so both see the configured caps and
        // leash distance.
        reload();
        // Runs every 20 server ticks, one second at the normal 20 ticks per second, first run one
        // second after start.
        ticker = tasks.timer(this::tick, 20L, 20L);
        // Stamped entities that were already in the world are tracked again; any past their
        // lifetime are left for the tick to remove.
        adoptLoadedEntities();
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("social.yml");
        enabled = config.getBoolean("summons.enabled", true);
        // At least one combat summon is always allowed, even if the config says 0 or less.
        maxTotal = Math.max(1, config.getInt("summons.max-total", 5));
        limitPolicy = LimitPolicy.byId(config.getString("summons.limit-policy", "replace-oldest"))
                .orElse(LimitPolicy.REPLACE_OLDEST);
        // The leash is never shorter than 8 blocks.
        leashDistance = Math.max(8.0, config.getDouble("summons.leash-distance", 40.0));
        // 0 means no cap, because every check of these three limits requires a value above 0.
        // Negative config values also become 0.
        globalLimit = Math.max(0, config.getInt("summons.max-global", 0));
        dungeonLimit = Math.max(0, config.getInt("summons.max-in-dungeon", 0));
        partyLimit = Math.max(0, config.getInt("summons.max-per-party", 0));

        // Keys are lowercased because enforceLimits lowercases its lookup key. A cap of 0 makes
        // every summon of that key hit the limit, since size >= 0 always holds.
        Map<String, Integer> perType = new LinkedHashMap<>();
        ConfigurationSection section = config.section("summons.max-per-type");
        for (String key : section.getKeys(false)) {
            perType.put(key.toLowerCase(Locale.ROOT), Math.max(0, section.getInt(key, 0)));
        }
        // An immutable copy, swapped in whole, so a reader sees either the old map or the new one.
        maxPerType = Map.copyOf(perType);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SummonKeys keys() {
        return keys;
    }

    /**
     * Late-binds the dungeon and party services used by the scoped caps. Until this
     * is called (or when a service is {@code null}) the matching cap is not checked.
     */
    public void scopes(DungeonService dungeons,
                       PartyService parties) {
        this.dungeons = dungeons;
        this.parties = parties;
    }

    /**
     * Message key when summoning is locked out by a scoped cap (a dungeon or
     * party at the limit), or {@code null} if it's clear.
     *
     * <p>A dungeon / party is a group resource, so the cap applies to every member
     * <em>together</em>: both variants count what the <em>whole</em> group already
     * has out.
     */
    public String scopedBlock(Player owner) {
        // The dungeon cap is checked before the party cap, so when both are full the dungeon
        // message wins.
        if (dungeonLimit > 0 && dungeons != null) {
            DungeonInstance run =
                    dungeons.runOf(owner.getUniqueId()).orElse(null);
            if (run != null) {
                int inRun = 0;
                // countFor also forgets dead or unloaded entries of each member while counting.
                for (UUID member : run.memberIds()) inRun += countFor(member);
                // >= blocks at the limit. With a limit of 4 and members holding 3 and 1, the next
                // summon is refused.
                if (inRun >= dungeonLimit) return "summon.dungeon-limit";
            }
        }
        if (partyLimit > 0 && parties != null) {
            Party party = parties.partyOf(owner.getUniqueId()).orElse(null);
            if (party != null) {
                int inParty = 0;
                for (UUID member : party.memberIds()) inParty += countFor(member);
                if (inParty >= partyLimit) return "summon.party-limit";
            }
        }
        return null;
    }

    public LimitPolicy limitPolicy() {
        return limitPolicy;
    }

    public int globalLimit() {
        return globalLimit;
    }

    /** True when the server-wide cap would reject another summon. */
    public boolean atGlobalLimit() {
        // Counts every tracked record of any type, unlike maxTotal, which counts only combat
        // types. Entries not yet pruned still count.
        return globalLimit > 0 && byEntity.size() >= globalLimit;
    }

    // =========================================================================
    // Summoning
    // =========================================================================

    /**
     * Spawns a summon from raw entity data, after checking the global, scoped and
     * per-owner caps.
     *
     * @return whatever was spawned (carrying the stamp), or empty if it could not be
     * @param behavior starting behaviour, or {@code null} for defensive
     */
    public Optional<LivingEntity> summon(Player owner, EntityType entityType, Location location,
                                         SummonType type, String sourceSkill, String key,
                                         double lifetimeSeconds, BehaviorMode behavior) {
        // All refusals happen before spawnEntity, so a rejected request never creates an entity.
        if (!enabled) {
            return Optional.empty();
        }
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        if (entityType == null || !entityType.isSpawnable() || !entityType.isAlive()) {
            return Optional.empty();
        }
        if (atGlobalLimit()) {
            messages.send(owner, "summon.global-limit", Placeholders.of("limit", globalLimit));
            return Optional.empty();
        }
        String scoped = scopedBlock(owner);
        if (scoped != null) {
            messages.send(owner, scoped,
                    Placeholders.create().with("limit",
                            "summon.dungeon-limit".equals(scoped) ? dungeonLimit : partyLimit).build());
            return Optional.empty();
        }
        if (enforceLimits(owner, type, key) != Result.OK) {
            return Optional.empty();
        }
        Entity spawned = location.getWorld().spawnEntity(location, entityType);
        // Anything that did not spawn as a LivingEntity is removed at once, so no unstamped entity
        // is left behind.
        if (!(spawned instanceof LivingEntity entity)) {
            spawned.remove();
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        // 0 means never. Example: a 30.5 s lifetime at now = 1000 gives expiry 31500. Types that
        // don't expire always get 0.
        long expiry = type.expires() && lifetimeSeconds > 0 ? now + (long) (lifetimeSeconds * 1000.0) : 0L;
        SummonRecord record = new SummonRecord(
                UUID.randomUUID(), owner.getUniqueId(), entity.getUniqueId(), type,
                sourceSkill == null ? "" : sourceSkill, now, expiry,
                behavior == null ? BehaviorMode.DEFENSIVE : behavior, null);
        register(entity, record);
        prepare(entity, owner);
        return Optional.of(entity);
    }

    /**
     * Registers an already-spawned entity: writes the stamp and starts tracking it.
     */
    public void register(LivingEntity entity, SummonRecord record) {
        // The stamp goes on the entity first; the maps are only the in-memory index of it.
        keys.write(entity, record);
        byEntity.put(entity.getUniqueId(), record);
        byOwner.computeIfAbsent(record.ownerId(), key -> new ArrayList<>()).add(entity.getUniqueId());
    }

    /** Common safety settings applied to every fresh minion. */
    private void prepare(LivingEntity entity, Player owner) {
        // Keep the minion loaded and saved instead of letting it despawn naturally.
        entity.setRemoveWhenFarAway(false);
        entity.setPersistent(true);
        // Tamed with the player as owner so vanilla pet logic treats the player as its owner.
        if (entity instanceof Tameable tameable) {
            tameable.setTamed(true);
            tameable.setOwner(owner);
        }
        if (entity instanceof Mob mob) {
            // Drops any target picked up at spawn.
            mob.setTarget(null);
        }
    }

    // =========================================================================
    // Caps
    // =========================================================================

    /**
     * Makes room for one more summon of {@code type} under {@code key}, per the
     * configured {@link LimitPolicy}. Per-key cap first, then the global combat cap.
     */
    public Result enforceLimits(Player owner, SummonType type, String key) {
        List<SummonRecord> owned = activeFor(owner.getUniqueId());
        // Without a key, the type id is used. Type ids are already lowercase, matching the
        // lowercased config keys.
        String typeKey = key == null ? type.id() : key.toLowerCase(Locale.ROOT);

        // Keys with no config entry have no per-key cap.
        Integer typeCap = maxPerType.get(typeKey);
        if (typeCap != null) {
            List<SummonRecord> sameType = owned.stream()
                    .filter(record -> matchesKey(record, typeKey))
                    .toList();
            if (sameType.size() >= typeCap) {
                if (limitPolicy == LimitPolicy.REJECT) {
                    notifyLimit(owner, typeKey, typeCap);
                    return Result.TYPE_LIMIT_REACHED;
                }
                // Evicts enough to leave cap - 1, which makes room for the new summon. With a cap
                // of 3 and 4 out, 2 are evicted.
                evict(owner, sameType, sameType.size() - typeCap + 1);
                // Re-read the counted set: replacement changes it.
                owned = activeFor(owner.getUniqueId());
            }
        }

        // The global cap only counts combat-class summons (see SummonType#countsTowardCombatCap).
        List<SummonRecord> counted = owned.stream().filter(r -> r.type().countsTowardCombatCap()).toList();
        // A non-combat summon skips this cap even when the owner is over it.
        if (type.countsTowardCombatCap() && counted.size() >= maxTotal) {
            if (limitPolicy == LimitPolicy.REJECT) {
                notifyLimit(owner, "total", maxTotal);
                return Result.LIMIT_REACHED;
            }
            // With maxTotal 5 and 5 counted, 1 is evicted.
            evict(owner, counted, counted.size() - maxTotal + 1);
        }
        return Result.OK;
    }

    private boolean matchesKey(SummonRecord record, String key) {
        // A key that names a type also matches records of that type from any skill.
        return record.sourceSkill().equalsIgnoreCase(key) || record.type().id().equals(key);
    }

    /** Removes {@code count} summons out of {@code candidates} according to policy. */
    private void evict(Player owner, List<SummonRecord> candidates, int count) {
        // Nothing is removed when there are no candidates or the count is 0 or less.
        if (candidates.isEmpty() || count <= 0) {
            return;
        }
        List<SummonRecord> victims = new ArrayList<>(
                limitPolicy == LimitPolicy.REPLACE_ALL ? activeFor(owner.getUniqueId()) : candidates);
        switch (limitPolicy) {
            case REPLACE_OLDEST, REJECT, EXTEND_DURATION ->
                    victims.sort(Comparator.comparingLong(SummonRecord::createdAt));
            case REPLACE_NEAREST ->
                    victims.sort(Comparator.comparingDouble(record -> distanceFrom(owner, record)));
            case REMOVE_FURTHEST ->
                    victims.sort(Comparator.comparingDouble(
                            (SummonRecord record) -> -distanceFrom(owner, record)));
            case REPLACE_WEAKEST ->
                    victims.sort(Comparator.comparingDouble(this::healthOf));
            case REPLACE_SAME_TYPE, REPLACE_ALL ->
                    count = victims.size();
            default -> {
            }
        }
        // min() keeps the loop inside the list when count exceeds it.
        for (int index = 0; index < Math.min(count, victims.size()); index++) {
            despawn(victims.get(index));
        }
    }

    private double healthOf(SummonRecord record) {
        Entity entity = Bukkit.getEntity(record.entityId());
        return entity instanceof LivingEntity living ? living.getHealth() : 0.0;
    }

    private double distanceFrom(Player owner, SummonRecord record) {
        Entity entity = Bukkit.getEntity(record.entityId());
        // Location.distance throws across worlds, so the world check must come first.
        return entity == null || entity.getWorld() != owner.getWorld()
                ? Double.MAX_VALUE
                : entity.getLocation().distance(owner.getLocation());
    }

    private void notifyLimit(Player owner, String key, int cap) {
        messages.send(owner, "summon.limit-reached",
                Placeholders.create().with("type", key).with("limit", cap).build());
    }

    // =========================================================================
    // Lookup & ownership
    // =========================================================================

    /**
     * Resolves the record for {@code entity}. The in-memory map is the fast path;
     * the stamp is read as a fallback and the result re-cached, so this works
     * before {@link #adoptLoadedEntities()} has run.
     */
    public Optional<SummonRecord> recordOf(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        SummonRecord cached = byEntity.get(entity.getUniqueId());
        if (cached != null) {
            return Optional.of(cached);
        }
        SummonRecord stamped = keys.read(entity);
        if (stamped == null) {
            return Optional.empty();
        }
        // The stamp is cached so later lookups hit the map. This also makes the entity count for
        // its owner's caps.
        byEntity.put(entity.getUniqueId(), stamped);
        byOwner.computeIfAbsent(stamped.ownerId(), key -> new ArrayList<>()).add(entity.getUniqueId());
        return Optional.of(stamped);
    }

    /** The owner of a summon, or {@code null} if it isn't one of ours. */
    public UUID ownerOf(Entity entity) {
        return recordOf(entity).map(SummonRecord::ownerId).orElse(null);
    }

    /** True when {@code entity} is a summon whose recorded owner is {@code ownerId}. */
    public boolean validateOwnership(Entity entity, UUID ownerId) {
        return recordOf(entity).map(record -> record.ownerId().equals(ownerId)).orElse(false);
    }

    /** Active summons for {@code ownerId}, forgetting any dead/missing entity. */
    public List<SummonRecord> activeFor(UUID ownerId) {
        List<UUID> ids = byOwner.get(ownerId);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<SummonRecord> active = new ArrayList<>(ids.size());
        // Iterates a copy because forget() edits the owner list, and may remove it, during the
        // loop.
        for (UUID entityId : List.copyOf(ids)) {
            SummonRecord record = byEntity.get(entityId);
            Entity entity = Bukkit.getEntity(entityId);
            // Unloaded entities are forgotten as well. The stamp stays on them, so recordOf or
            // adoption can track them again.
            if (record == null || entity == null || !entity.isValid() || entity.isDead()) {
                forget(entityId, ownerId);
                continue;
            }
            active.add(record);
        }
        return active;
    }

    /**
     * Prunes dead entries as a side effect, just as activeFor does.
     */
    public int countFor(UUID ownerId) {
        return activeFor(ownerId).size();
    }

    public List<SummonRecord> all() {
        return List.copyOf(byEntity.values());
    }

    public int totalActive() {
        // Raw map size; dead entries count until they are pruned.
        return byEntity.size();
    }

    // =========================================================================
    // Behaviour
    // =========================================================================

    /**
     * Changes a summon's behaviour and writes the change through to the stamp.
     * Switching to a mode that doesn't seek targets clears the current target
     * immediately.
     */
    public void behavior(Entity entity, BehaviorMode mode) {
        recordOf(entity).ifPresent(record -> {
            SummonRecord updated = record.withBehavior(mode);
            byEntity.put(entity.getUniqueId(), updated);
            // The stamp is rewritten too, so the mode survives adoption after a restart.
            keys.writeBehavior(entity, mode);
            if (!mode.seeksTargets() && entity instanceof Mob mob) {
                mob.setTarget(null);
            }
        });
    }

    public BehaviorMode behaviorOf(Entity entity) {
        return recordOf(entity).map(SummonRecord::behavior).orElse(BehaviorMode.DEFENSIVE);
    }

    // =========================================================================
    // Despawn
    // =========================================================================

    /** Removes one summon's entity and stops tracking it. */
    public void despawn(SummonRecord record) {
        // An unloaded entity is not removed; only its tracking is dropped, and its stamp remains.
        Entity entity = Bukkit.getEntity(record.entityId());
        if (entity != null) {
            entity.remove();
        }
        forget(record.entityId(), record.ownerId());
    }

    public void despawn(Entity entity) {
        recordOf(entity).ifPresent(this::despawn);
    }

    /** Removes everything a player owns. Returns how many were removed. */
    public int despawnAll(UUID ownerId) {
        List<SummonRecord> owned = activeFor(ownerId);
        owned.forEach(this::despawn);
        // despawn already drops the key when the list empties; this also covers an owner with
        // nothing active.
        byOwner.remove(ownerId);
        return owned.size();
    }

    /** Emergency cleanup: removes EVERY summon the manager is tracking. */
    public int despawnEverything() {
        // Taken before removal, so it includes records whose entity is already gone.
        int removed = byEntity.size();
        for (SummonRecord record : List.copyOf(byEntity.values())) {
            Entity entity = Bukkit.getEntity(record.entityId());
            if (entity != null) {
                entity.remove();
            }
        }
        byEntity.clear();
        byOwner.clear();
        return removed;
    }

    /** As {@link #removeStamped(World, UUID, Predicate)} on the player's world. */
    public int removeStamped(Player owner, Predicate<SummonRecord> filter) {
        return owner == null ? 0
                : removeStamped(owner.getWorld(), owner.getUniqueId(), filter);
    }

    /**
     * Removes the stamped entities of a given owner from ONE world that match
     * {@code filter} ({@code null} matches all). Returns how many were removed.
     */
    public int removeStamped(World world, UUID ownerId,
                             Predicate<SummonRecord> filter) {
        if (world == null || ownerId == null) {
            return 0;
        }
        int removed = 0;
        // Scans every loaded entity in the world, so stamped entities that aren't
        // tracked in the maps are found too.
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            SummonRecord record = keys.read(entity);
            // Only this owner's stamps. Entities not in the maps are found here too.
            if (record == null || !record.ownerId().equals(ownerId)) {
                continue;
            }
            if (filter != null && !filter.test(record)) {
                continue;
            }
            entity.remove();
            // forget() ignores ids it isn't tracking.
            forget(entity.getUniqueId(), record.ownerId());
            removed++;
        }
        return removed;
    }

    /** True if the owner's world still contains a stamped entity accepted by {@code filter}. */
    public boolean hasStamped(Player owner, Predicate<SummonRecord> filter) {
        if (owner == null || owner.getWorld() == null) {
            return false;
        }
        for (Entity entity : owner.getWorld().getEntities()) {
            if (!(entity instanceof LivingEntity) || entity.isDead()) {
                continue;
            }
            SummonRecord record = keys.read(entity);
            if (record != null
                    && record.ownerId().equals(owner.getUniqueId())
                    && (filter == null || filter.test(record))) {
                return true;
            }
        }
        return false;
    }

    public void forget(UUID entityId, UUID ownerId) {
        // Unknown ids are ignored. An empty owner list is dropped so byOwner keeps no empty
        // entries.
        byEntity.remove(entityId);
        List<UUID> ids = byOwner.get(ownerId);
        if (ids != null) {
            ids.remove(entityId);
            if (ids.isEmpty()) {
                byOwner.remove(ownerId);
            }
        }
    }

    // =========================================================================
    // Tick — lifetime + leash
    // =========================================================================

    private void tick() {
        if (byEntity.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates a copy because forget and despawn remove entries during the loop.
        for (SummonRecord record : List.copyOf(byEntity.values())) {
            Entity entity = Bukkit.getEntity(record.entityId());
            if (entity == null || !entity.isValid() || entity.isDead()) {
                forget(record.entityId(), record.ownerId());
                continue;
            }
            if (record.isExpired(now)) {
                // The event fires before removal, so listeners still see the live entity.
                Bukkit.getPluginManager().callEvent(new SummonDespawnEvent(
                        record, entity, SummonDespawnEvent.Reason.EXPIRED));
                despawn(record);
                // Counts expiries only, not the dead or unloaded entries forgotten above.
                orphansCleaned++;
                continue;
            }
            if (entity instanceof Mob mob) {
                targeting.clearIfInvalid(mob, record.behavior());
            }
            leash(record, entity);
        }
    }

    /**
     * Returns a minion to its online owner when it strays too far or ends up in a
     * different world. Stationary modes are exempt.
     */
    private void leash(SummonRecord record, Entity entity) {
        if (record.behavior().isStationary()) {
            return;
        }
        // With the owner offline, the summon stays where it is.
        Player owner = Bukkit.getPlayer(record.ownerId());
        if (owner == null || !owner.isOnline()) {
            return;
        }
        // Must come before the distance check, because Location.distance throws across worlds.
        if (entity.getWorld() != owner.getWorld()) {
            entity.teleport(owner.getLocation());
            return;
        }
        // With a leash of 40, a summon at 40.5 blocks is teleported to the owner.
        if (entity.getLocation().distance(owner.getLocation()) > leashDistance) {
            entity.teleport(owner.getLocation());
        }
    }

    // =========================================================================
    // Recovery
    // =========================================================================

    /**
     * Rebuilds the tracking maps from the stamps on entities already loaded in any
     * world. Runs on start, so stamped minions are tracked again and can still
     * expire / despawn / be controlled.
     *
     * @return how many were recovered
     */
    public int adoptLoadedEntities() {
        int adopted = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Already tracked entities are skipped, so a repeat call doesn't add them to
                // byOwner twice.
                if (!(entity instanceof LivingEntity) || byEntity.containsKey(entity.getUniqueId())) {
                    continue;
                }
                SummonRecord record = keys.read(entity);
                if (record == null) {
                    continue;
                }
                // The stamped entityId may be stale — always store the real one.
                byEntity.put(entity.getUniqueId(), record.withEntity(entity.getUniqueId()));
                // Grouped under the stamped owner.
                byOwner.computeIfAbsent(record.ownerId(), key -> new ArrayList<>()).add(entity.getUniqueId());
                adopted++;
            }
        }
        if (adopted > 0) {
            plugin.getLogger().info("Adopted " + adopted + " existing summon(s) from the world. "
                    + "Any past their lifetime are removed on the next tick.");
        }
        return adopted;
    }

    /**
     * Applies configured health/damage WITHOUT ever killing the minion.
     *
     * <p>The max-health base is set to {@code health}, then current health is
     * <em>clamped</em> to {@code [1, maxHealth]} — a re-apply must never zero a minion out.
     */
    public void applyStats(LivingEntity entity, double health, double damage) {
        // A health or damage of 0 or less leaves that attribute untouched.
        if (health > 0) {
            double applied = AttributeCompat.setBaseAndRead(entity,
                    AttributeCompat.maxHealth(), health, entity.getHealth());
            // Clamped to [1, max]. An applied value of 0.4 becomes 1; a value above max becomes
            // max.
            entity.setHealth(Math.max(1.0, Math.min(applied, entity.getMaxHealth())));
        }
        if (damage > 0) {
            AttributeCompat.setBase(entity,
                    AttributeCompat.attackDamage(), damage);
        }
    }

    public int orphansCleaned() {
        return orphansCleaned;
    }

    @Override
    public void stop() {
        // Cancelled first so no tick runs while the maps are cleared.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Only persistent summon types are left in the world; everything else is removed.
        for (SummonRecord record : List.copyOf(byEntity.values())) {
            // Persistent types keep their entity and stamp and are adopted again on the next
            // start. The maps are cleared for every type.
            if (!record.type().isPersistent()) {
                Entity entity = Bukkit.getEntity(record.entityId());
                if (entity != null) {
                    entity.remove();
                }
            }
        }
        byEntity.clear();
        byOwner.clear();
    }
}
