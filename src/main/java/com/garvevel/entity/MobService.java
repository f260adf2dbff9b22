/*
 * Loads mob definitions from mobs.yml into a registry and summons groups of minions through the
 * summon manager. Each group is tracked as a session, keyed by session id, with a reverse map from
 * entity id to session id. summon applies formula-derived stats and cosmetics to each minion. A
 * timer started in start expires sessions once per tick pass, prunes minions that are gone and
 * fires abilities for minions that have a target. Owner lifecycle changes go through applyPolicy,
 * and restorePaused rebuilds paused sessions; stop cancels the timer and closes every open
 * session.
 */
package com.garvevel.entity;

import com.garvevel.api.event.SummonCastEvent;
import com.garvevel.api.event.SummonDespawnEvent;
import com.garvevel.api.event.SummonExpireEvent;
import com.garvevel.api.event.SummonRecallEvent;
import com.garvevel.api.event.SummonSpawnEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.core.util.Sounds;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Mob definitions, spawning, summon sessions and cleanup.
 *
 * <p>A {@link SummonSession} bundles the minions one cast produced so they can be despawned
 * together. Every session still open when the service stops is closed.
 */
public final class MobService implements Service, Reloadable {
    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final SkillService skills;
    private final SummonManager summons;
    private final Map<String, MobDefinition> registry = new LinkedHashMap<>();
    /**
     * Open sessions by session id; a session is added only once at least one of its minions
     * spawned.
     */
    private final Map<UUID, SummonSession> sessions = new ConcurrentHashMap<>();
    /**
     * Entity id to session id, kept in step with session.add and session.remove in summon, close,
     * tick and restorePaused.
     */
    private final Map<UUID, UUID> sessionOfEntity = new ConcurrentHashMap<>();
    /**
     * Millisecond time of each entity's last ability cast, compared against the definition's
     * interval in castAbilities.
     */
    private final Map<UUID, Long> lastAbility = new ConcurrentHashMap<>();
    private final MobDefinitionLoader loader;
    /**
     * Set by start; stop cancels it and sets it back to null.
     */
    private BukkitTask ticker;

    private DespawnPolicy onDisconnect = DespawnPolicy.DESPAWN;
    private DespawnPolicy onDeath = DespawnPolicy.DESPAWN;
    private DespawnPolicy onWorldChange = DespawnPolicy.RETURN_TO_OWNER;
    /**
     * Zero means no cap on session lifetime; summon only applies the cap when this is positive.
     */
    private long maximumLifetimeMillis;
    private double defaultDurationSeconds = 30.0;
    private double graceSeconds = 10.0;

    public MobService(Plugin plugin, ConfigService configs, MessageService messages, TaskService tasks,
        ProfileService profiles, SkillService skills, SummonManager summons) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.skills = skills;
        this.summons = summons;
        loader = new MobDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
        // reload runs first so the registry and policies are filled before the timer is scheduled;
        // the timer first fires after 20 ticks.
        reload();
        // Runs once per second: drives expiry and ability casting.
        ticker = tasks.timer(this::tick, 20L, 20L);
    }

    @Override
    public void reload() {
        // Clearing first drops definitions that were removed or disabled in the file; open
        // sessions keep their mob id, and castAbilities and restorePaused skip any whose
        // definition is gone.
        registry.clear();
        ConfigFile config = configs.get("mobs.yml");
        // An unknown policy id falls back to the same default as a missing key.
        onDisconnect = DespawnPolicy.byId(config.getString("owner-disconnect", "despawn"))
            .orElse(DespawnPolicy.DESPAWN);
        onDeath = DespawnPolicy.byId(config.getString("owner-death", "despawn")).orElse(DespawnPolicy.DESPAWN);
        onWorldChange = DespawnPolicy.byId(config.getString("owner-world-change", "return_to_owner"))
            .orElse(DespawnPolicy.RETURN_TO_OWNER);
        // Negative values clamp to 0, which disables the cap; the default of 600 becomes 600000
        // ms.
        maximumLifetimeMillis = Math.max(0L, config.getLong("maximum-lifetime-seconds", 600L)) * 1000L;
        // Both durations are floored at one second, so a configured 0 or negative value becomes
        // 1.0.
        defaultDurationSeconds = Math.max(1.0, config.getDouble("default-duration-seconds", 30.0));
        graceSeconds = Math.max(1.0, config.getDouble("cleanup-grace-seconds", 10.0));

        ConfigurationSection section = config.section("mobs");
        for (String id : section.getKeys(false)) {
            MobDefinition definition = loader.load(id, section.getConfigurationSection(id));
            // Entries are stored under definition.id(), while byId lowercases its query, so a
            // definition is only found if that id is lowercase.
            if (definition != null && definition.enabled()) registry.put(definition.id(), definition);
        }
        // The predicate checks each ability id against the skill service, so skills must already
        // be loaded when this runs.
        loader.validateAbilities(registry, ability -> skills.byId(ability).isPresent());
        plugin.getLogger().info("Loaded " + registry.size() + " mob definition(s).");
    }

    // ------------------------------------------------------------ registry

    public Optional<MobDefinition> byId(String id) {
        // A null id gives empty; otherwise the id is lowercased with the root locale before
        // lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns an immutable snapshot in file order, since the registry is a LinkedHashMap.
     */
    public List<String> ids() { return List.copyOf(registry.keySet()); }

    public List<MobDefinition> all() { return List.copyOf(registry.values()); }

    public DespawnPolicy onDisconnect() { return onDisconnect; }

    public DespawnPolicy onDeath() { return onDeath; }

    public DespawnPolicy onWorldChange() { return onWorldChange; }

    /** Owner-derived variables formulas are evaluated against, plus {@code skill_level}. */
    public Map<String, Double> variablesFor(Player owner, int skillLevel) {
        Map<String, Double> variables = new HashMap<>();
        PlayerProfile profile = profiles.find(owner).orElse(null);
        // Both skill_level and level are floored at 1, so a skill level of 0 yields 1.0.
        variables.put("skill_level", (double) Math.max(1, skillLevel));
        variables.put("level", (double) Math.max(1, skillLevel));
        // Without a profile, only owner_level is added, so summon_level and the owner_ stat
        // variables are absent.
        if (profile == null) {
            variables.put("owner_level", 1.0);
            return variables;
        }
        variables.put("owner_level", (double) profile.level());
        variables.put("summon_level", (double) profile.level());
        // Adds one owner_<stat id> entry for each Stat value.
        for (Stat stat : Stat.values()) variables.put("owner_" + stat.id(), profile.stats().get(stat));
        return variables;
    }

    // ------------------------------------------------------------ spawning

    /**
     * Summon {@code amount} minions of {@code definition} around {@code origin}.
     *
     * <p>Returns the new session, or empty when nothing could be created. A {@link SummonCastEvent}
     * is fired both before (cancellable) and after a successful summon.
     */
    public Optional<SummonSession> summon(
        Player owner, MobDefinition definition, Location origin, int amount, double lifetimeSeconds,
        double radius, String skillId, int skillLevel) {
        // Rejects a null definition, one that is not spawnable, or an origin with no world.
        if (definition == null || !definition.isSpawnable() || origin.getWorld() == null) return Optional.empty();

        // Listeners of this cancellable pre-cast event may change the origin, amount and duration
        // read back below.
        SummonCastEvent preCast = new SummonCastEvent(owner, definition, skillId, origin,
            Math.max(1, amount), lifetimeSeconds);
        Bukkit.getPluginManager().callEvent(preCast);
        // A listener can also stop the summon by setting the amount to 0 or less.
        if (preCast.isCancelled() || preCast.amount() <= 0) return Optional.empty();
        origin = preCast.origin();
        amount = preCast.amount();
        lifetimeSeconds = preCast.durationSeconds();
        // A non-positive duration from the event is replaced by the configured default.
        if (lifetimeSeconds <= 0) lifetimeSeconds = defaultDurationSeconds;

        long now = System.currentTimeMillis();
        // With a 30 s lifetime, expiry is now + 30000 ms; a 900 s lifetime under a 600 s cap
        // becomes now + 600000. The expiry > 0 check skips the cap when the sum has overflowed to
        // a negative value.
        long expiry = now + (long) (lifetimeSeconds * 1000.0);
        if (maximumLifetimeMillis > 0 && expiry > 0) expiry = Math.min(expiry, now + maximumLifetimeMillis);

        SummonSession session = new SummonSession(owner.getUniqueId(), skillId, definition.id(), expiry);
        // Variables are built once and shared by every minion of this cast.
        Map<String, Double> variables = variablesFor(owner, skillLevel);
        int created = 0;
        for (int index = 0; index < Math.max(1, amount); index++) {
            Location spawn = scatter(origin, index, Math.max(1, amount), radius);
            // The manager is given the lifetime plus the grace period, for example 30 + 10 = 40
            // seconds, so its own timer outlasts the session expiry handled in tick.
            LivingEntity entity = summons.summon(owner, definition.entityType(), spawn, SummonType.COMBAT,
                skillId, skillId, lifetimeSeconds + graceSeconds, definition.defaultBehavior()).orElse(null);
            // Failed spawns are skipped; created counts only the minions that end up in the
            // session.
            if (entity == null) continue;
            // Stats are applied before the spawn event, so listeners see the final values.
            apply(entity, definition, variables);
            SummonSpawnEvent spawnEvent = new SummonSpawnEvent(owner, entity, definition, session);
            Bukkit.getPluginManager().callEvent(spawnEvent);
            // A cancelled spawn event despawns the minion through the manager and leaves it out of
            // the session.
            if (spawnEvent.isCancelled()) {
                summons.despawn(entity);
                continue;
            }
            session.add(entity.getUniqueId());
            sessionOfEntity.put(entity.getUniqueId(), session.sessionId());
            created++;
        }
        // When nothing survived, the session is never stored, and neither the announcement nor the
        // post-cast event happens.
        if (created == 0) return Optional.empty();

        sessions.put(session.sessionId(), session);
        announce(definition, origin);
        // The second cast event is built from the finished session rather than from an amount and
        // origin.
        Bukkit.getPluginManager().callEvent(new SummonCastEvent(owner, definition, skillId, session));
        return Optional.of(session);
    }

    // ------------------------------------------------------------ presentation

    private void apply(LivingEntity entity, MobDefinition definition, Map<String, Double> variables) {
        // Health is floored at 1 and damage at 0; 20.0 and 4.0 are the defaults handed to resolve.
        double health = Math.max(1.0, definition.resolve(definition.healthFormula(), variables, 20.0));
        double damage = Math.max(0.0, definition.resolve(definition.damageFormula(), variables, 4.0));
        summons.applyStats(entity, health, damage);

        // Armor is floored at 0, and movement speed below at 0.01.
        AttributeCompat.setBase(entity, AttributeCompat.resolve("armor"),
            Math.max(0.0, definition.resolve(definition.armorFormula(), variables, 0.0)));
        AttributeCompat.setBase(entity, AttributeCompat.movementSpeed(),
            Math.max(0.01, definition.resolve(definition.movementSpeedFormula(), variables, 0.25)));
        // Knockback resistance is a 0-1 fraction.
        AttributeCompat.setBase(entity, AttributeCompat.knockbackResistance(),
            Math.min(1.0, Math.max(0.0, definition.resolve(definition.knockbackResistanceFormula(), variables, 0.0))));

        // The baby flag only takes effect on entities that are Ageable.
        if (entity instanceof Ageable ageable && definition.baby()) ageable.setBaby();
        entity.setGlowing(definition.glowing());
        entity.setSilent(definition.silent());
        // When showName is off, any name the entity already has is left untouched.
        if (definition.showName()) {
            entity.customName(messages.parse(definition.displayName()));
            entity.setCustomNameVisible(true);
        }
        applyEquipment(entity, definition);
        applyPotionEffects(entity, definition);
    }

    private void applyEquipment(LivingEntity entity, MobDefinition definition) {
        // Skips entities that have no equipment holder.
        if (!definition.hasEquipment() || entity.getEquipment() == null) return;
        definition.equipment().forEach((slot, materialName) -> {
            Material material = Material.matchMaterial(materialName);
            // Material names that do not match are silently skipped, unlike unknown potion
            // effects, which log a warning.
            if (material == null) return;
            entity.getEquipment().setItem(slot, new ItemStack(material));
            // Never let a summon's gear drop for free.
            entity.getEquipment().setDropChance(slot, 0f);
        });
    }

    private void applyPotionEffects(LivingEntity entity, MobDefinition definition) {
        for (String raw : definition.potionEffects()) {
            // Entries take the form NAME or NAME:amplifier; "speed:1" gives amplifier 1, while
            // "speed:x" or a negative number gives 0.
            String[] parts = raw.split(":");
            PotionEffectType type = PotionEffectType.getByName(parts[0].trim().toUpperCase(Locale.ROOT));
            if (type == null) {
                plugin.getLogger().warning("Mob '" + definition.id()
                    + "' names an unknown potion effect '" + parts[0] + "'.");
                continue;
            }
            int amplifier = 0;
            if (parts.length > 1) {
                try {
                    amplifier = Math.max(0, Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                    amplifier = 0;
                }
            }
            // Lasts Integer.MAX_VALUE ticks, marked ambient, with particles hidden.
            entity.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, amplifier, true, false));
        }
    }

    private Location scatter(Location origin, int index, int count, double radius) {
        // A single minion, or a radius of zero or less, spawns at a copy of the origin, so several
        // minions then share one spot.
        if (count <= 1 || radius <= 0) return origin.clone();
        // Minions are spread evenly on a circle; with 4 minions and radius 2, index 1 has angle
        // π/2 and offset (0, 0, 2).
        double angle = (2 * Math.PI / count) * index;
        return origin.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    private void announce(MobDefinition definition, Location origin) {
        if (!definition.spawnSound().isBlank()) {
            for (Player nearby : origin.getWorld().getPlayers()) {
                // Only players within 32 blocks hear the sound, compared as squared distances
                // (1024) to avoid a square root.
                if (nearby.getLocation().distanceSquared(origin) <= 32 * 32) {
                    Sounds.play(nearby, origin, definition.spawnSound(), 0.8f, 1.0f);
                }
            }
        }
        if (!definition.spawnParticle().isBlank()) {
            try {
                Particle particle = Particle.valueOf(
                    definition.spawnParticle().trim().toUpperCase(Locale.ROOT));
                // Spawns 24 particles one block above the origin, spread 0.5, 0.6 and 0.5 with
                // speed 0.04.
                origin.getWorld().spawnParticle(particle, origin.clone().add(0, 1, 0), 24, 0.5, 0.6, 0.5, 0.04);
            } catch (IllegalArgumentException ignored) {
                // Unknown particle names are skipped.
            }
        }
    }

    // ------------------------------------------------------------ sessions

    public Optional<SummonSession> sessionOf(UUID sessionId) {
        return Optional.ofNullable(sessions.get(sessionId));
    }

    public Optional<SummonSession> sessionOfEntity(UUID entityId) {
        // An entity still mapped to a session that has already been removed also gives empty.
        UUID sessionId = sessionOfEntity.get(entityId);
        return sessionId == null ? Optional.empty() : sessionOf(sessionId);
    }

    public List<SummonSession> sessionsOf(UUID ownerId) {
        List<SummonSession> owned = new ArrayList<>();
        // Linear scan over all sessions; the immutable copy lets recallAll and applyPolicy close
        // sessions while looping over it.
        for (SummonSession session : sessions.values()) if (session.ownerId().equals(ownerId)) owned.add(session);
        return List.copyOf(owned);
    }

    /** Despawn one whole session. Returns how many minions were removed. */
    public int close(SummonSession session, SummonDespawnEvent.Reason reason) {
        int removed = 0;
        for (UUID entityId : session.entityIds()) {
            Entity entity = Bukkit.getEntity(entityId);
            // The despawn event fires before removal, and only when the manager still has a record
            // for the entity.
            summons.recordOf(entity).ifPresent(record -> Bukkit.getPluginManager()
                .callEvent(new SummonDespawnEvent(record, entity, reason)));
            // removed counts only entities that were found; ids of missing ones are still unmapped
            // and forgotten in the manager.
            if (entity != null) {
                entity.remove();
                removed++;
            }
            sessionOfEntity.remove(entityId);
            summons.forget(entityId, session.ownerId());
        }
        // The session is dropped even when none of its entities could be found.
        sessions.remove(session.sessionId());
        return removed;
    }

    /** Recall every minion the player owns, across all sessions. */
    public int recallAll(Player owner) {
        int removed = 0;
        for (SummonSession session : sessionsOf(owner.getUniqueId())) removed += recall(owner, session);
        return removed;
    }

    public int recall(Player owner, SummonSession session) {
        SummonRecallEvent event = new SummonRecallEvent(owner, session);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled recall removes nothing and leaves the session open.
        if (event.isCancelled()) return 0;
        return close(session, SummonDespawnEvent.Reason.RECALLED);
    }

    /** Apply an owner-lifecycle policy to every session the owner holds. */
    public void applyPolicy(Player owner, DespawnPolicy policy, SummonDespawnEvent.Reason reason) {
        long now = System.currentTimeMillis();
        for (SummonSession session : sessionsOf(owner.getUniqueId())) {
            switch (policy) {
                case DESPAWN -> close(session, reason);
                // Paused minions leave the world, but their ids stay in the session so
                // restorePaused knows how many to rebuild.
                case PAUSE -> {
                    session.pause(now);
                    for (UUID entityId : session.entityIds()) {
                        Entity entity = Bukkit.getEntity(entityId);
                        if (entity != null) entity.remove();
                    }
                }
                // Both policies move the live minions to the owner's current location when the
                // owner is online; the sessions stay open.
                case RETURN_TO_OWNER, TELEPORT_TO_RESPAWN -> {
                    for (UUID entityId : session.entityIds()) {
                        Entity entity = Bukkit.getEntity(entityId);
                        if (entity != null && owner.isOnline()) entity.teleport(owner.getLocation());
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------ tick

    private void tick() {
        if (sessions.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Loops over a copy because close and the empty-session removal change the map during the
        // loop.
        for (SummonSession session : List.copyOf(sessions.values())) {
            // A paused session has no entities until restorePaused rebuilds it.
            if (session.isPaused()) continue;
            // A listener can cancel expiry, in which case the session is extended by the event's
            // extension, with the lifetime cap passed to extend.
            if (session.isExpired(now)) {
                SummonExpireEvent expiry = new SummonExpireEvent(session, Bukkit.getPlayer(session.ownerId()));
                Bukkit.getPluginManager().callEvent(expiry);
                if (!expiry.isCancelled()) {
                    close(session, SummonDespawnEvent.Reason.EXPIRED);
                    continue;
                }
                session.extend((long) (expiry.extensionSeconds() * 1000.0), maximumLifetimeMillis);
            }
            // Drop references to entities that died or were removed out from under us.
            for (UUID entityId : session.entityIds()) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity == null || !entity.isValid() || entity.isDead()) {
                    session.remove(entityId);
                    sessionOfEntity.remove(entityId);
                }
            }
            // Emptied sessions are dropped without firing any despawn event.
            if (session.isEmpty()) {
                sessions.remove(session.sessionId());
                continue;
            }
            castAbilities(session, now);
        }
    }

    private void castAbilities(SummonSession session, long now) {
        // A session whose mob is no longer registered, or has no abilities, casts nothing.
        MobDefinition definition = registry.get(session.mobId());
        if (definition == null || !definition.hasAbilities()) return;
        for (UUID entityId : session.entityIds()) {
            Long last = lastAbility.get(entityId);
            // Per-entity cooldown: with a 5 s interval and a last cast 3000 ms ago, 3000 < 5000,
            // so this entity is skipped.
            if (last != null && now - last < definition.abilityIntervalSeconds() * 1000.0) continue;
            Entity entity = Bukkit.getEntity(entityId);
            if (!(entity instanceof LivingEntity living) || living.isDead()) continue;
            // Only mobs that are already fighting fire their abilities.
            if (!(living instanceof Mob mob) || mob.getTarget() == null) continue;
            // Picks one of the definition's abilities uniformly at random.
            String abilityId = definition.abilities().get(
                ThreadLocalRandom.current().nextInt(definition.abilities().size()));
            SkillDefinition ability = skills.byId(abilityId).orElse(null);
            // An unknown skill id records no time, so that minion tries again on the next tick.
            if (ability == null) continue;
            lastAbility.put(entityId, now);
            // Abilities are always cast at level 1 with variables for level 1.
            skills.castAsEntity(living, ability, 1, skills.variablesFor(1, 1));
        }
    }

    /** How many sessions are currently alive. */
    public int activeSessions() { return sessions.size(); }

    public double defaultDurationSeconds() { return defaultDurationSeconds; }

    public double graceSeconds() { return graceSeconds; }

    /**
     * Re-create every paused session the player still owns.
     *
     * @return how many minions came back
     */
    public int restorePaused(Player owner) {
        long now = System.currentTimeMillis();
        int restored = 0;
        for (SummonSession session : sessionsOf(owner.getUniqueId())) {
            if (!session.isPaused()) continue;
            MobDefinition definition = registry.get(session.mobId());
            // The count is read before the stale ids are removed, because it sets how many minions
            // to rebuild.
            int wanted = session.size();
            // The previous entity ids are stale.
            session.resume(now);
            for (UUID stale : session.entityIds()) {
                session.remove(stale);
                sessionOfEntity.remove(stale);
            }
            if (definition == null) {
                // The mob is no longer registered — nothing can be rebuilt.
                sessions.remove(session.sessionId());
                continue;
            }
            // Rebuilt minions use skill level 1, not the level of the original cast.
            Map<String, Double> variables = variablesFor(owner, 1);
            for (int index = 0; index < wanted; index++) {
                // Minions respawn on a ring of radius 2 around the owner's current location, not
                // the original origin.
                Location spawn = scatter(owner.getLocation(), index, wanted, 2.0);
                LivingEntity entity = summons.summon(owner, definition.entityType(), spawn, SummonType.COMBAT,
                    session.skillId(), session.skillId(), session.remainingSeconds(now) + graceSeconds,
                    definition.defaultBehavior()).orElse(null);
                if (entity == null) continue;
                apply(entity, definition, variables);
                session.add(entity.getUniqueId());
                sessionOfEntity.put(entity.getUniqueId(), session.sessionId());
                restored++;
            }
            // A session in which no minion could respawn is discarded.
            if (session.isEmpty()) sessions.remove(session.sessionId());
        }
        return restored;
    }

    @Override
    public void stop() {
        // The timer is cancelled first so a tick cannot run while sessions are being torn down.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // The server is going down: discard everything.
        for (SummonSession session : List.copyOf(sessions.values()))
            close(session, SummonDespawnEvent.Reason.SHUTDOWN);
        sessions.clear();
        sessionOfEntity.clear();
        lastAbility.clear();
        // The registry stays empty until reload runs again, for example through start.
        registry.clear();
    }
}
