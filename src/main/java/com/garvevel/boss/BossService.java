/*
 * Keeps the boss definitions loaded from bosses.yml and every live boss, keyed by its entity's
 * UUID. spawn writes scaled stats onto a vanilla living entity, stamps it with the boss_id key,
 * creates its boss bar and applies the starting phase. A repeating timer that start() schedules
 * runs tick(), which walks a snapshot of the live bosses and updates each in turn. handleDefeat,
 * despawn and the stale check in tick all end in cleanUp, which sweeps the boss's adds, drops its
 * bar and aggro, and forgets the instance. The SummonManager arrives later through summons(...);
 * until then adds are neither registered nor swept.
 */
package com.garvevel.boss;

import com.garvevel.api.event.BossDefeatEvent;
import com.garvevel.api.event.BossPhaseChangeEvent;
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
import com.garvevel.entity.BehaviorMode;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonRecord;
import com.garvevel.entity.SummonType;
import com.garvevel.hook.VaultHook;
import com.garvevel.item.ItemService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns every live boss in the world: spawning, scaling, phases, abilities, aggro, leashing, summons,
 * defeat resolution and despawn.
 *
 * <p>One scheduler drives the whole population. Per tick it decays and prunes each boss's aggro,
 * advances its phase, re-targets the vanilla mob at the aggro leader, casts abilities, and enforces
 * the leash. When a tracked boss is defeated the service fires a {@link BossDefeatEvent} and
 * distributes loot.</p>
 */
public final class BossService implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final SkillService skills;
    private final ItemService items;
    private final LevelService levels;
    private final BossBarService bars;
    private final VaultHook economy;

    /**
     * Keyed by definition.id(). byId and spawn lower-case the requested id before lookup, so those
     * two methods only reach lower-case keys. Insertion order follows the config, which is the
     * order that ids() and all() return.
     */
    private final Map<String, BossDefinition> registry = new LinkedHashMap<>();
    /**
     * Live bosses by entity UUID, in spawn order. tick, applyTaunt, despawnAll and stop all
     * iterate a copy, because cleanUp removes entries from this map.
     */
    private final Map<UUID, BossInstance> active = new LinkedHashMap<>();
    /**
     * Null until summons(SummonManager) is called. While it is null, stampAdd skips registration
     * and clearAdds returns 0.
     */
    private SummonManager summons;
    /**
     * Fraction of the boss's max health given to each add. For example, a boss with 1000 max
     * health gives adds 120 health. stampAdd floors the result at 1.
     */
    private double addHealthShare = 0.12;
    /**
     * Fraction of the boss's attack damage given to each add. For example, a boss with 20 damage
     * gives adds 9 damage. stampAdd floors the result at 1.
     */
    private double addDamageShare = 0.45;
    private final BossDefinitionLoader loader;
    /**
     * Persistent-data key under which spawn stores the definition id on each boss entity.
     */
    private final NamespacedKey bossKey;
    /**
     * Handle of the repeating decision task. stop cancels it and sets it back to null.
     */
    private BukkitTask ticker;
    /**
     * reload sets this value, but the timer is only scheduled once, in start. A later reload
     * changes the field without changing the period of the running task.
     */
    private long decisionIntervalTicks = 10L;
    /** Lower-cased skill IDs that count as taunts. */
    private Set<String> tauntSkills = Set.of();
    /** How long a taunt holds the boss's attention, in milliseconds. */
    private long tauntDurationMillis = 6000L;

    public BossService(Plugin plugin, ConfigService configs, MessageService messages, TaskService tasks,
                       ProfileService profiles, SkillService skills, ItemService items, LevelService levels,
                       BossBarService bars, VaultHook economy) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.skills = skills;
        this.items = items;
        this.levels = levels;
        this.bars = bars;
        this.economy = economy;
        // The loader logs through the plugin's logger, which reload relies on for definitions that
        // are skipped or malformed.
        this.loader = new BossDefinitionLoader(plugin.getLogger());
        this.bossKey = new NamespacedKey(plugin, "boss_id");
    }

    @Override
    public void start() {
        // reload runs before scheduling so that the timer's delay and period use the configured
        // interval rather than the field's default.
        reload();
        // The first run comes after one interval and later runs follow at the same spacing. For
        // example, the default of 10 ticks gives about two decisions per second.
        ticker = tasks.timer(this::tick, decisionIntervalTicks, decisionIntervalTicks);
    }

    @Override
    public void reload() {
        // Only the registry is rebuilt. Live instances keep the BossDefinition objects they were
        // spawned with.
        registry.clear();
        ConfigFile config = configs.get("bosses.yml");
        // Floored at 2 ticks, so a configured value of 1 or 0 becomes 2.
        decisionIntervalTicks = Math.max(2L, config.getLong("decision-interval-ticks", 10L));
        // The seconds value is floored at 0.5 and converted to milliseconds. For example, 6.0
        // gives 6000 and 0.2 gives 500.
        tauntDurationMillis = (long) (Math.max(0.5, config.getDouble("taunt.duration-seconds", 6.0)) * 1000.0);
        Set<String> taunts = new HashSet<>();
        for (String skillId : config.getStringList("taunt.skills")) {
            // Stored lower-case so that isTauntSkill can compare without regard to case.
            taunts.add(skillId.toLowerCase(Locale.ROOT));
        }
        // Replaced with an immutable copy, which isTauntSkill only reads.
        tauntSkills = Set.copyOf(taunts);
        ConfigurationSection section = config.section("bosses");
        for (String id : section.getKeys(false)) {
            // The loader may return null. Null results and disabled definitions are left out. If
            // two definitions share an id, the later one overwrites the earlier in put.
            BossDefinition definition = loader.load(id, section.getConfigurationSection(id));
            if (definition != null && definition.enabled()) {
                registry.put(definition.id(), definition);
            }
        }
        // Unknown abilities only cause a warning here. At cast time castIfDue filters them out, so
        // they never block the other abilities of a phase.
        validateAbilities();
        plugin.getLogger().info("Loaded " + registry.size() + " boss definition(s).");
    }

    /** Warns about ability references the skill service cannot resolve. */
    private void validateAbilities() {
        for (BossDefinition boss : registry.values()) {
            for (BossPhase phase : boss.phases()) {
                for (String ability : phase.abilities()) {
                    if (skills.byId(ability).isEmpty()) {
                        plugin.getLogger().warning("Boss '" + boss.id() + "' phase '" + phase.name()
                                + "' references unknown skill '" + ability + "'.");
                    }
                }
            }
        }
    }

    public NamespacedKey bossKey() {
        return bossKey;
    }

    public Optional<BossDefinition> byId(String id) {
        // A null id gives an empty result instead of a lookup. Any other id is matched after
        // lower-casing.
        return id == null ? Optional.empty() : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<String> ids() {
        // Returns a snapshot, so callers never see later reloads.
        return List.copyOf(registry.keySet());
    }

    public List<BossDefinition> all() {
        return List.copyOf(registry.values());
    }

    public Optional<BossInstance> instanceOf(UUID entityId) {
        return Optional.ofNullable(active.get(entityId));
    }

    public List<BossInstance> activeInstances() {
        return List.copyOf(active.values());
    }

    public int activeCount() {
        return active.size();
    }

    // ---- spawning ----

    /** Spawns a boss at the location with unscaled health and damage. */
    public Optional<BossInstance> spawn(String definitionId, Location location) {
        return spawn(definitionId, location, 1.0, 1.0);
    }

    /**
     * Spawns a boss, multiplying health and damage.
     */
    public Optional<BossInstance> spawn(String definitionId, Location location, double healthMultiplier, double damageMultiplier) {
        // The lookup is case-insensitive because the id is lower-cased to match the registry keys.
        BossDefinition definition = registry.get(definitionId.toLowerCase(Locale.ROOT));
        // An unknown definition or a location with no world spawns nothing.
        if (definition == null || location.getWorld() == null) {
            return Optional.empty();
        }
        Entity rawEntity = location.getWorld().spawnEntity(location, definition.entityType());
        // Definitions whose entity type is not a living entity are undone straight away, so no
        // stray entity is left behind.
        if (!(rawEntity instanceof LivingEntity entity)) {
            rawEntity.remove();
            return Optional.empty();
        }
        // The multiplier is floored at 0.1. For example, a definition with 500 health and a
        // multiplier of 0.05 is designed for 50 health. applyAttributes repeats the same
        // calculation.
        double designedHealth = definition.maxHealth() * Math.max(0.1, healthMultiplier);
        double applied = applyAttributes(definition, entity, healthMultiplier, damageMultiplier);
        entity.getPersistentDataContainer().set(bossKey, PersistentDataType.STRING, definition.id());
        BossInstance instance = new BossInstance(definition, entity);
        // When the applied health is capped below the designed health, incoming damage is scaled
        // so the boss still takes its designed health to kill.
        instance.effectiveMaxHealth(applied);
        // The guard avoids dividing by zero when the designed health is not positive. For example,
        // if 4000 health is designed and the server applies 1024, the scale is 0.256.
        instance.damageScale(designedHealth > 0.0 ? applied / designedHealth : 1.0);
        if (instance.isHealthCapped()) {
            plugin.getLogger().info("Boss '" + definition.id() + "' asked for " + (long) designedHealth
                    + " health but this server caps it at " + (long) applied + "; incoming damage is scaled by "
                    + String.format("%.3f", instance.damageScale()) + " so it still takes "
                    + (long) designedHealth + " damage to kill.");
        }
        // From this point tick, instanceOf and applyTaunt can see the boss.
        active.put(entity.getUniqueId(), instance);
        bars.create(instance);
        // initial=true sets the phase speed, enrage and summons of the starting phase, but not its
        // broadcast or sound.
        applyPhase(instance, instance.currentPhase(), true);
        if (!definition.spawnBroadcast().isEmpty()) {
            broadcast(definition.spawnBroadcast(), definition, instance);
        }
        // The spawn sound plays at pitch 0.8. playAround ignores a blank or null sound.
        playAround(instance, definition.spawnSound(), 1.0f, 0.8f);
        return Optional.of(instance);
    }

    /**
     * Writes a boss definition's stats onto the spawned vanilla mob, scaled by the given multipliers.
     *
     * @return the health the mob was <em>actually</em> given, which differs from
     *         {@code definition.maxHealth() * healthMultiplier} when the base health attribute is
     *         capped &mdash; see {@link AttributeCompat#setBaseAndRead}
     */
    private double applyAttributes(BossDefinition definition, LivingEntity entity, double healthMultiplier, double damageMultiplier) {
        double designedHealth = definition.maxHealth() * Math.max(0.1, healthMultiplier);
        // setBaseAndRead returns the value the attribute actually holds, which the caller uses to
        // detect a capped server.
        double applied = AttributeCompat.setBaseAndRead(entity, AttributeCompat.maxHealth(), designedHealth,
                entity.getHealth());
        // Fills the mob to full health. The value is clamped between 1 and the smaller of the
        // applied value and the entity's reported max.
        entity.setHealth(Math.max(1.0, Math.min(applied, entity.getMaxHealth())));
        // The damage multiplier gets the same 0.1 floor as health.
        AttributeCompat.setBase(entity, AttributeCompat.attackDamage(), definition.attackDamage() * Math.max(0.1, damageMultiplier));
        AttributeCompat.setBase(entity, AttributeCompat.movementSpeed(), definition.movementSpeed());
        AttributeCompat.setBase(entity, AttributeCompat.knockbackResistance(), definition.knockbackResistance());
        AttributeCompat.setBase(entity, AttributeCompat.resolve("armor"), definition.armor());
        entity.customName(messages.parse(definition.displayName()));
        // The name tag is shown above the mob only when the definition has no boss bar.
        entity.setCustomNameVisible(!definition.showBossBar());
        entity.setRemoveWhenFarAway(definition.removeWhenFarAway());
        entity.setGlowing(definition.glowing());
        // Marks the entity to be saved with its chunk, like other persistent Bukkit entities.
        entity.setPersistent(true);
        return applied;
    }

    // ---- decision loop ----

    private void tick() {
        // With no bosses the pass does no work at all.
        if (active.isEmpty()) {
            return;
        }
        // One timestamp is used for the whole pass, so every cooldown check in this tick compares
        // against the same moment.
        long now = System.currentTimeMillis();
        // The loop uses a copy because cleanUp and despawn remove entries from active during the
        // loop.
        for (BossInstance instance : List.copyOf(active.values())) {
            // A stale instance is cleaned up without rewards and skips the rest of the pass.
            if (instance.isStale()) {
                cleanUp(instance);
                continue;
            }
            BossDefinition definition = instance.definition();
            // Threat decays before pruning. Pruning drops players that are offline, missing or
            // dead, so later steps see only eligible players.
            instance.aggro().decay(definition.aggroDecayPerTick());
            instance.aggro().prune(this::isEligible);
            // The index is captured before advancing so that the event can report both the old and
            // the new phase.
            int previousPhase = instance.phaseIndex();
            // The result is null when the health fraction has not crossed into a new phase.
            BossPhase entered = instance.advancePhaseIfNeeded();
            if (entered != null) {
                applyPhase(instance, entered, false);
                Bukkit.getPluginManager().callEvent(new BossPhaseChangeEvent(instance, previousPhase, entered));
            }
            // Fires at most once per boss because of the isEnraged check. For example, with 300
            // seconds configured, the boss enrages on the first tick after it is 300 seconds old.
            if (definition.hasEnrageTimer() && !instance.isEnraged() && instance.ageSeconds() >= definition.enrageAfterSeconds()) {
                instance.enrage();
                // The enrage lines are read from bosses.yml each time a boss enrages.
                broadcast(configs.get("bosses.yml").getStringList("enrage-broadcast"), definition, instance);
            }
            retarget(instance);
            castIfDue(instance, now);
            enforceLeash(instance);
            bars.update(instance);
            // Idle despawn needs three things: a positive setting, an empty aggro table, and that
            // many seconds since the last combat. For example, with 120 configured, an untouched
            // boss is removed after two minutes without rewards.
            if (definition.despawnAfterSecondsIdle() > 0 && instance.aggro().size() == 0
                    && instance.secondsSinceCombat() >= definition.despawnAfterSecondsIdle()) {
                despawn(instance);
            }
        }
    }

    /** Points the vanilla mob's target memory at the current aggro leader. */
    private void retarget(BossInstance instance) {
        // Only Mob entities have a target to steer, so other living types skip this step.
        if (!(instance.entity() instanceof Mob mob)) {
            return;
        }
        UUID leaderId = instance.aggro().currentTarget().orElse(null);
        if (leaderId == null) {
            return;
        }
        Player leader = Bukkit.getPlayer(leaderId);
        // An offline leader is dropped from aggro, so a later tick can pick the next player.
        if (leader == null || !leader.isOnline()) {
            instance.aggro().remove(leaderId);
            return;
        }
        // setTarget is called only when the mob's target differs from the leader, so an unchanged
        // target is left alone.
        if (!leader.equals(mob.getTarget())) {
            mob.setTarget(leader);
        }
    }

    private void castIfDue(BossInstance instance, long now) {
        // This is the boss-wide gate between casts. Per-ability cooldowns are checked further
        // down.
        if (!instance.canCastAbility(now)) {
            return;
        }
        BossPhase phase = instance.currentPhase();
        // A boss with no phase, no abilities or nobody on its aggro table never casts.
        if (phase == null || !phase.hasAbilities() || instance.aggro().size() == 0) {
            return;
        }
        // Only consider abilities whose own per-ability cooldown has elapsed.
        List<String> ready = new ArrayList<>(phase.abilities().size());
        for (String ability : phase.abilities()) {
            // An ability counts as ready only if its cooldown has elapsed and the skill service
            // can resolve it.
            if (instance.isAbilityReady(ability, now) && skills.byId(ability).isPresent()) {
                ready.add(ability);
            }
        }
        if (ready.isEmpty()) {
            return;
        }
        // Chooses uniformly at random among the ready abilities.
        String choice = ready.get(ThreadLocalRandom.current().nextInt(ready.size()));
        SkillDefinition skill = skills.byId(choice).orElse(null);
        if (skill == null) {
            return;
        }
        // Ability level follows the phase number, capped at the skill's maximum level.
        int abilityLevel = Math.max(1, Math.min(skill.maxLevel(), instance.phaseIndex() + 1));
        // Skill variables come from the ability level and the boss definition's level.
        Map<String, Double> variables = skills.variablesFor(abilityLevel, instance.definition().level());
        skills.castAsEntity(instance.entity(), skill, abilityLevel, variables);
        // Stamp this ability's own cooldown from the shared bosses.yml setting.
        long individualCooldown = (long) (configs.get("bosses.yml")
                .getDouble("ability-individual-cooldown-seconds", 12.0) * 1000.0);
        // The configured seconds become milliseconds, so the default of 12.0 gives 12000. The
        // setting is read on every cast, so a reload takes effect at once.
        instance.markAbilityCast(choice, now, individualCooldown);
    }

    private void enforceLeash(BossInstance instance) {
        BossDefinition definition = instance.definition();
        // Bosses without a leash can roam freely.
        if (!definition.isLeashed()) {
            return;
        }
        // Nothing happens while the boss is inside its leash radius.
        if (instance.distanceFromSpawn() <= definition.leashRadius()) {
            return;
        }
        // The boss is pulled back to its spawn point, and 40 portal particles appear one block
        // above it to show the reset.
        instance.entity().teleport(instance.spawnLocation());
        instance.entity().getWorld().spawnParticle(Particle.PORTAL,
                instance.spawnLocation().clone().add(0.0, 1.0, 0.0), 40, 0.6, 1.0, 0.6, 0.05);
    }

    /**
     * currentPhase may be null, in which case nothing is applied.
     */
    private void applyPhase(BossInstance instance, BossPhase phase, boolean initial) {
        if (phase == null) {
            return;
        }
        BossDefinition definition = instance.definition();
        LivingEntity entity = instance.entity();
        // Speed is always the definition's base times this phase's multiplier, so it does not
        // compound across phases. For example, 0.3 × 1.5 gives 0.45.
        AttributeCompat.setBase(entity, AttributeCompat.movementSpeed(),
                definition.movementSpeed() * phase.speedMultiplier());
        // Entering a phase can enrage the boss, but nothing here ever clears enrage.
        if (phase.enrage()) {
            instance.enrage();
        }
        // The broadcast and sound play only on a real phase change, not at spawn.
        if (!initial) {
            if (!phase.onEnterBroadcast().isEmpty()) {
                broadcast(phase.onEnterBroadcast(), definition, instance);
            }
            playAround(instance, phase.onEnterSound(), 1.0f, 1.0f);
        }
        // Summons run both at spawn and on each later phase entry.
        if (phase.hasSummons()) {
            summon(instance, phase);
        }
    }

    private void summon(BossInstance instance, BossPhase phase) {
        Location origin = instance.entity().getLocation();
        for (String entry : phase.summons()) {
            // Entries look like "ZOMBIE:3". Only the first two parts are read, and a bare "ZOMBIE"
            // means one add.
            String[] parts = entry.split(":");
            EntityType type;
            try {
                // The name is matched without regard to case. An unknown name is logged and its
                // entry skipped.
                type = EntityType.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Boss '" + instance.definition().id() + "' phase '" + phase.name()
                        + "' names unknown summon '" + parts[0] + "'.");
                continue;
            }
            int count = 1;
            if (parts.length > 1) {
                try {
                    // The count is clamped to 1–20. For example, "SKELETON:50" gives 20,
                    // "SKELETON:0" gives 1, and a non-numeric count falls back to 1.
                    count = Math.max(1, Math.min(20, Integer.parseInt(parts[1].trim())));
                } catch (NumberFormatException ignored) {
                    count = 1;
                }
            }
            for (int i = 0; i < count; i++) {
                // Adds are spaced evenly on a ring of radius 2.5 around the boss. For example, a
                // count of 4 places them at (2.5,0), (0,2.5), (-2.5,0) and (0,-2.5) on x/z.
                double angle = (Math.PI * 2 / count) * i;
                Location spawn = origin.clone().add(Math.cos(angle) * 2.5, 0.0, Math.sin(angle) * 2.5);
                // Types that cannot be spawned or are not alive short-circuit before anything is
                // spawned. Only living results are scaled and registered.
                if (spawn.getWorld() != null && type.isSpawnable() && type.isAlive()
                        && spawn.getWorld().spawnEntity(spawn, type) instanceof LivingEntity add) {
                    stampAdd(instance, add);
                }
            }
        }
    }

    /** Registers a spawned reinforcement with the {@link SummonManager} so it is removed with the boss. */
    private void stampAdd(BossInstance instance, LivingEntity add) {
        BossDefinition definition = instance.definition();
        // With no manager set, the add still gets its stats but is not tracked, so clearAdds
        // cannot remove it later.
        if (summons != null) {
            summons.register(add, new SummonRecord(UUID.randomUUID(),
                    instance.entity().getUniqueId(), add.getUniqueId(), SummonType.BOSS_ADD,
                    definition.id(), System.currentTimeMillis(), 0L,
                    BehaviorMode.AGGRESSIVE, null));
        }
        // Add health is derived from the definition's max health, not from the spawn multipliers
        // or the health that was actually applied.
        double health = Math.max(1.0, definition.maxHealth() * addHealthShare);
        double applied = AttributeCompat.setBaseAndRead(add, AttributeCompat.maxHealth(), health, add.getHealth());
        add.setHealth(Math.max(1.0, Math.min(applied, add.getMaxHealth())));
        AttributeCompat.setBase(add, AttributeCompat.attackDamage(), Math.max(1.0, definition.attackDamage() * addDamageShare));
        add.setRemoveWhenFarAway(false);
        // A new add takes on the boss's current target, if it has one, so it joins the fight at
        // once.
        if (add instanceof Mob mob && instance.entity() instanceof Mob boss && boss.getTarget() != null) {
            mob.setTarget(boss.getTarget());
        }
    }

    /** Removes every add this boss left behind and returns how many were removed. */
    private int clearAdds(BossInstance instance) {
        // Returns 0 when there is no manager or no entity. Otherwise only records of type BOSS_ADD
        // owned by this boss's UUID are removed.
        return summons == null || instance.entity() == null ? 0
                : summons.removeStamped(instance.entity().getWorld(), instance.entity().getUniqueId(),
                        record -> record.type() == SummonType.BOSS_ADD);
    }

    /** Used to hand the service its summon manager after construction. */
    public void summons(SummonManager summons) {
        this.summons = summons;
    }

    // ---- defeat ----

    /**
     * Resolves the defeat of a tracked boss.
     *
     * @param killer the finishing player, possibly {@code null}
     */
    public void handleDefeat(BossInstance instance, Player killer) {
        // Makes defeat idempotent, so a second call for the same boss does nothing.
        if (instance.isDefeated()) {
            return;
        }
        // The boss is marked defeated before the event fires, so any re-entrant call from a
        // listener returns early.
        instance.markDefeated();
        BossDefinition definition = instance.definition();
        List<Player> participants = new ArrayList<>();
        // Only online contributors take part. The killer is added even with no recorded damage,
        // and at most once.
        for (UUID id : instance.damageContributions().keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                participants.add(player);
            }
        }
        if (killer != null && !participants.contains(killer)) {
            participants.add(killer);
        }
        BossDefeatEvent defeat = new BossDefeatEvent(instance, killer, instance.damageContributions(), participants);
        Bukkit.getPluginManager().callEvent(defeat);
        // Loot goes to the list that defeat.participants() returns after the listeners have run.
        distributeLoot(instance, defeat.participants());
        if (!definition.defeatBroadcast().isEmpty()) {
            broadcast(definition.defeatBroadcast(), definition, instance);
        }
        playAround(instance, definition.defeatSound(), 1.0f, 1.0f);
        // cleanUp leaves the dying entity in place. It only sweeps adds, the bar, aggro and
        // tracking.
        cleanUp(instance);
    }

    /** Awards loot according to the definition's distribution mode. */
    private void distributeLoot(BossInstance instance, List<Player> participants) {
        LootTable loot = instance.definition().loot();
        // No loot table entries or no participants means no rewards at all.
        if (loot.isEmpty() || participants.isEmpty()) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        switch (loot.distribution()) {
            // Each participant makes their own item, currency and experience rolls, each using
            // their own luck.
            case PER_PLAYER -> participants.forEach(player -> award(instance, loot, player, random));
            case TOP_DAMAGE -> {
                // Falls back to the first participant when there is no top contributor or that
                // player is not online.
                UUID top = instance.topContributor();
                Player winner = top == null ? participants.get(0) : Bukkit.getPlayer(top);
                award(instance, loot, winner == null ? participants.get(0) : winner, random);
            }
            case SHARED -> {
                // Items drop at the boss for everyone to take; each participant gets their own
                // currency and experience roll.
                double luck = luckOf(participants.get(0));
                // Items are rolled once, using the first participant's luck, and dropped at the
                // boss.
                Location drop = instance.entity().getLocation();
                if (drop.getWorld() != null) {
                    for (ItemStack stack : loot.roll(items, luck, random)) {
                        drop.getWorld().dropItemNaturally(drop, stack);
                    }
                }
                participants.forEach(player -> awardCurrencyAndExperience(instance, loot, player, random));
            }
            // Any other distribution mode gives nothing.
            default -> {
            }
        }
    }

    private void award(BossInstance instance, LootTable loot, Player player, RandomGenerator random) {
        double luck = luckOf(player);
        for (ItemStack stack : loot.roll(items, luck, random)) {
            // addItem returns what did not fit, and those leftovers drop at the player's feet.
            player.getInventory().addItem(stack).values().forEach(leftover ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
        awardCurrencyAndExperience(instance, loot, player, random);
    }

    private void awardCurrencyAndExperience(BossInstance instance, LootTable loot, Player player, RandomGenerator random) {
        // Without a profile, currency is still paid, but experience is skipped and the message
        // shows 0.
        PlayerProfile profile = profiles.find(player).orElse(null);
        double currency = loot.rollCurrency(random);
        double experience = loot.rollExperience(random);
        if (currency > 0.0) {
            economy.deposit(player, currency);
        }
        double granted = 0.0;
        if (experience > 0.0 && profile != null) {
            // The message reports the amount the level service says it granted, which may differ
            // from the rolled value.
            granted = levels.award(profile, experience, "boss");
        }
        messages.send(player, "boss.reward", Placeholders.create()
                .withMarkup("boss", instance.definition().displayName())
                .with("currency", economy.format(currency))
                .with("experience", Numbers.compact(granted))
                .build());
    }

    private double luckOf(Player player) {
        // Players without a profile count as having 0 luck.
        return profiles.find(player)
                .map(profile -> profile.stats().get(Stat.LUCK))
                .orElse(0.0);
    }

    // ---- removal ----

    /** Despawns a boss without granting rewards. */
    public void despawn(BossInstance instance) {
        LivingEntity entity = instance.entity();
        // Only a valid entity is removed. Either way cleanUp runs, and no defeat event or rewards
        // follow.
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
        cleanUp(instance);
    }

    private void cleanUp(BossInstance instance) {
        // Adds leave together with their boss.
        int swept = clearAdds(instance);
        // Adds are swept first, while instance.entity() still gives the world and owner UUID that
        // clearAdds needs.
        if (swept > 0) {
            plugin.getLogger().fine("Removed " + swept + " add(s) left by " + instance.definition().id() + ".");
        }
        bars.remove(instance);
        instance.aggro().clear();
        // Removal from active comes last, after the bar and aggro are cleared.
        active.remove(instance.entityId());
    }

    /** Removes every live boss and returns how many were removed. */
    public int despawnAll() {
        // Counts every boss in the snapshot, including stale ones that despawn only cleans up.
        int count = 0;
        for (BossInstance instance : List.copyOf(active.values())) {
            despawn(instance);
            count++;
        }
        return count;
    }

    // ---- taunt ----

    /** Whether {@code skillId} is configured as a taunt skill. */
    public boolean isTauntSkill(String skillId) {
        // A null id is never a taunt, and the match ignores case.
        return skillId != null && tauntSkills.contains(skillId.toLowerCase(Locale.ROOT));
    }

    /**
     * Makes every boss within its boss-bar range of {@code player} focus on that player for the
     * taunt duration.
     *
     * @return the number of bosses taunted
     */
    public int applyTaunt(Player player) {
        int taunted = 0;
        for (BossInstance instance : List.copyOf(active.values())) {
            // Stale bosses are skipped without being cleaned up here. tick handles them instead.
            if (instance.isStale()) {
                continue;
            }
            LivingEntity entity = instance.entity();
            // Location.distanceSquared throws for locations in different worlds, so the world
            // check must come first.
            if (entity.getWorld() != player.getWorld()) {
                continue;
            }
            double range = instance.definition().bossBarRange();
            // Compares squared distances. For example, a range of 40 allows up to 1600.
            if (entity.getLocation().distanceSquared(player.getLocation()) > range * range) {
                continue;
            }
            // The taunt lasts the configured duration and uses the boss definition's own taunt
            // margin.
            instance.aggro().taunt(player.getUniqueId(), tauntDurationMillis,
                    instance.definition().tauntMargin());
            // Count it as combat so a taunted boss cannot idle despawn mid-fight.
            instance.touchCombat();
            // Point the vanilla mob at the taunter immediately rather than at the next decision tick.
            retarget(instance);
            // Counts each boss that passed the world and range checks.
            taunted++;
        }
        return taunted;
    }

    /** How long a taunt lasts, in milliseconds. */
    public long tauntDurationMillis() {
        return tauntDurationMillis;
    }

    private boolean isEligible(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        // Dead players are ineligible as well as offline ones, so tick's prune clears them from
        // aggro.
        return player != null && player.isOnline() && !player.isDead();
    }

    // ---- effects ----

    private void broadcast(List<String> lines, BossDefinition definition, BossInstance instance) {
        // An empty list sends nothing and skips building the placeholders.
        if (lines.isEmpty()) {
            return;
        }
        // Placeholders are built once per broadcast. phase_number is 1-based, so index 0 shows as
        // 1.
        TagResolver[] placeholders = Placeholders.create()
                .withMarkup("boss", definition.displayName())
                .with("phase", instance.currentPhase() == null ? "" : instance.currentPhase().name())
                .with("phase_number", instance.phaseIndex() + 1)
                .with("phase_count", definition.phaseCount())
                .with("percent", Numbers.percent(instance.healthFraction()))
                .build();
        // Broadcasts reach the same radius as the boss bar. For example, 64 blocks compares
        // against 4096.
        double range = definition.bossBarRange();
        double rangeSquared = range * range;
        Location anchor = instance.entity().getLocation();
        for (String line : lines) {
            Component component = messages.parse(line, placeholders);
            // Only players in the boss's own world are considered.
            for (Player player : anchor.getWorld().getPlayers()) {
                if (player.getLocation().distanceSquared(anchor) <= rangeSquared) {
                    player.sendMessage(component);
                }
            }
        }
    }

    private void playAround(BossInstance instance, String sound, float volume, float pitch) {
        // A null or blank sound name plays nothing.
        if (sound == null || sound.isBlank()) {
            return;
        }
        Location anchor = instance.entity().getLocation();
        double range = instance.definition().bossBarRange();
        double rangeSquared = range * range;
        for (Player player : anchor.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(anchor) <= rangeSquared) {
                Sounds.play(player, anchor, sound, volume, pitch);
            }
        }
    }

    @Override
    public void stop() {
        // The timer is cancelled first, so no tick runs against the maps while they are torn down.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Adds and bars are removed, but the boss entities themselves stay in the world.
        for (BossInstance instance : List.copyOf(active.values())) {
            clearAdds(instance);
            bars.remove(instance);
        }
        // Both maps end up empty. A later start() rebuilds the registry through reload.
        active.clear();
        registry.clear();
    }
}
