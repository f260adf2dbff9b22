package com.garvevel.skill;

import com.garvevel.api.event.SkillCastEvent;
import com.garvevel.api.event.SkillPreCastEvent;
import com.garvevel.api.event.SkillUnlockEvent;
import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.classes.ClassService;
import com.garvevel.combat.SafeZoneService;
import com.garvevel.combat.damage.DamageEngine;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Numbers;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.resource.ResourceType;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;
import com.garvevel.stat.StatService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Owns every skill definition and implements the two operations that make up a
 * skill's life cycle in play:
 *
 * <ol>
 *   <li><b>Unlocking / upgrading / resetting</b> the player's learned skills;</li>
 *   <li><b>Casting</b> an active skill — validation, target selection, resource
 *       payment, cooldown commitment and effect dispatch.</li>
 * </ol>
 *
 * <p>Passive skills are never "cast". Their {@code passive-bonuses}/{@code passive-multipliers}
 * are re-applied as {@link ModifierSource#PASSIVE} modifiers whenever the player's
 * stats are recalculated ({@link StatsRecalculatedEvent}).
 *
 * <p>Expression variables available to formulas: every {@link Stat} id,
 * {@code level} (the skill level), {@code player_level} and {@code max_level}.
 */
public final class SkillService implements Service, Reloadable, Listener {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final StatService stats;
    private final ProfileService profiles;
    private final ClassService classes;
    private final CooldownService cooldowns;
    private final TargetSelector targets;
    private final SafeZoneService safeZones;
    private CastContext.Services castServices;

    private final Map<String, SkillDefinition> roster = new LinkedHashMap<>();
    private final SkillDefinitionLoader loader;

    private boolean respectSafeZones = true;
    private boolean clearCooldownsOnDeath = true;
    private boolean showCastFeedback = true;

    public SkillService(Plugin plugin, ConfigService configs, MessageService messages,
            StatService stats, ProfileService profiles, ClassService classes,
            CooldownService cooldowns, SafeZoneService safeZones, TaskService tasks,
            DamageEngine damage) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.stats = stats;
        this.profiles = profiles;
        this.classes = classes;
        this.cooldowns = cooldowns;
        this.safeZones = safeZones;
        this.targets = new TargetSelector(safeZones);
        this.loader = new SkillDefinitionLoader(plugin.getLogger());
        // Summon and mob managers start as null and are only filled in once summons() is called.
        this.castServices = new CastContext.Services(plugin, messages, stats, tasks, profiles,
                damage, null, null);
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void start() {
        // Definitions are loaded before the listener is registered, so the first stats event
        // already sees a full roster.
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        // A reload replaces the whole roster, so skills removed from the file disappear from
        // lookups and stop granting passives.
        roster.clear();

        ConfigFile config = configs.get("skills.yml");
        respectSafeZones = config.getBoolean("settings.respect-safe-zones", true);
        clearCooldownsOnDeath = config.getBoolean("settings.clear-cooldowns-on-death", true);
        showCastFeedback = config.getBoolean("settings.show-cast-feedback", true);

        ConfigurationSection skillsSection = config.section("skills");
        for (String id : skillsSection.getKeys(false)) {
            SkillDefinition definition = loader.load(id, skillsSection.getConfigurationSection(id));
            // A definition the loader rejects (null) is skipped and never enters the roster.
            if (definition != null) {
                roster.put(definition.id(), definition);
            }
        }

        // Prerequisites are checked only after every skill has loaded, so a skill may name one
        // defined later in the file.
        validatePrerequisites();
        plugin.getLogger().info("Loaded " + roster.size() + " skill definition(s).");
    }

    /** Warns about prerequisite references that point at no loaded skill. */
    private void validatePrerequisites() {
        for (SkillDefinition definition : roster.values()) {
            for (String prerequisite : definition.prerequisites()) {
                if (!roster.containsKey(prerequisite)) {
                    plugin.getLogger().warning(
                            "Skill '" + definition.id() + "' requires unknown skill '" + prerequisite
                                    + "'; it can never be unlocked.");
                }
            }
        }
    }

    // ---------------------------------------------------------------- lookup

    public Optional<SkillDefinition> byId(String id) {
        // Lookup lower-cases with Locale.ROOT, so only lower-case roster keys can be found through
        // here.
        return id == null ? Optional.empty() : Optional.ofNullable(roster.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<SkillDefinition> all() {
        // Returns an unmodifiable snapshot, so later reloads do not change the returned list.
        return List.copyOf(roster.values());
    }

    public List<String> ids() {
        return List.copyOf(roster.keySet());
    }

    /** The enabled skills of one tree, in menu-slot order. */
    public List<SkillDefinition> inTree(String treeId) {
        List<SkillDefinition> found = new ArrayList<>();
        for (SkillDefinition definition : roster.values()) {
            if (definition.enabled() && definition.treeId().equalsIgnoreCase(treeId)) {
                found.add(definition);
            }
        }
        // Skills with a negative menu slot sort last, and equal slots sort by id; for example
        // slots 3, -1 and 0 order as 0, 3, -1.
        found.sort(Comparator.<SkillDefinition, Integer>comparing(
                d -> d.menuSlot() < 0 ? Integer.MAX_VALUE : d.menuSlot())
                .thenComparing(SkillDefinition::id));
        return found;
    }

    /** Skills the profile has at least level 1 of (unlocked). */
    public List<SkillDefinition> unlocked(PlayerProfile profile) {
        List<SkillDefinition> found = new ArrayList<>();
        for (SkillDefinition definition : roster.values()) {
            // Only levels above zero count as unlocked.
            if (profile.skillLevel(definition.id()) > 0) {
                found.add(definition);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- unlocking

    /** The result of a request to unlock or upgrade a skill. */
    public enum Unlockable {
        ALLOWED,
        UNKNOWN_SKILL,
        DISABLED,
        WRONG_CLASS,
        LEVEL_TOO_LOW,
        MISSING_PREREQUISITE,
        MAX_LEVEL,
        NO_SKILL_POINTS,
        /** The player lacks the skill's required permission node. */
        NO_PERMISSION
    }

    /** Can the player spend a point to put the first/next level into this skill? */
    public Unlockable canUnlock(PlayerProfile profile, Player player, SkillDefinition definition) {
        if (!definition.enabled()) {
            return Unlockable.DISABLED;
        }
        if (!definition.isAvailableTo(profile.classId())) {
            return Unlockable.WRONG_CLASS;
        }
        // With a null player the permission check is skipped, so offline or console-driven unlocks
        // ignore it.
        if (definition.requiresPermission() && player != null
                && !player.hasPermission(definition.permission())) {
            return Unlockable.NO_PERMISSION;
        }
        int current = profile.skillLevel(definition.id());
        if (current >= definition.maxLevel()) {
            return Unlockable.MAX_LEVEL;
        }
        if (profile.level() < definition.requiredPlayerLevel()) {
            return Unlockable.LEVEL_TOO_LOW;
        }
        for (String prerequisite : definition.prerequisites()) {
            // Every prerequisite needs at least level 1; its own level beyond that is not checked.
            if (profile.skillLevel(prerequisite) <= 0) {
                return Unlockable.MISSING_PREREQUISITE;
            }
        }
        // The cost is the price of the level after the current one, not a flat amount.
        if (profile.skillPoints() < definition.costForNextLevel(current)) {
            return Unlockable.NO_SKILL_POINTS;
        }
        return Unlockable.ALLOWED;
    }

    /**
     * Spends skill points to raise the skill by one level. Learns it on the
     * first point; every later call upgrades it. Fires a
     * {@link SkillUnlockEvent} that listeners may cancel.
     *
     * @return the refusal reason, or {@link Unlockable#ALLOWED} on success.
     */
    public Unlockable unlock(PlayerProfile profile, Player player, SkillDefinition definition) {
        Unlockable verdict = canUnlock(profile, player, definition);
        if (verdict != Unlockable.ALLOWED) {
            return verdict;
        }

        int previous = profile.skillLevel(definition.id());
        int cost = definition.costForNextLevel(previous);

        SkillUnlockEvent event = new SkillUnlockEvent(profile, definition.id(), previous,
                previous + 1, cost);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A listener veto is reported as DISABLED; no points or levels have changed at this
            // point.
            return Unlockable.DISABLED;
        }

        // Points are deducted before the level is raised, and stats are recalculated only after
        // both have changed.
        profile.skillPoints(profile.skillPoints() - cost);
        profile.setSkillLevel(definition.id(), previous + 1);
        stats.recalculate(profile); // re-applies passive bonuses for the new level

        if (player != null) {
            messages.send(player, previous == 0 ? "skills.learned" : "skills.upgraded",
                    Placeholders.create().withMarkup("skill", definition.displayName())
                            .with("level", previous + 1)
                            .with("max_level", definition.maxLevel())
                            .with("points", profile.skillPoints())
                            .build());
        }
        return Unlockable.ALLOWED;
    }

    // ---------------------------------------------------------------- resetting

    /**
     * Refunds every spent skill point and forgets all skills and key bindings.
     * The refund accounts for a skill's skill-point cost, so an expensive
     * skill is worth more than a cheap one.
     *
     * @return how many points were refunded.
     */
    public int resetSkills(PlayerProfile profile) {
        int refunded = 0;
        for (Map.Entry<String, Integer> entry : profile.skillLevels().entrySet()) {
            SkillDefinition definition = roster.get(entry.getKey());
            // A learned skill whose definition is no longer loaded refunds 1 point per level. For
            // example, a cost of 2 at level 3 refunds 6 points.
            int perLevel = definition == null ? 1 : definition.skillPointCost();
            refunded += perLevel * entry.getValue();
        }
        profile.clearSkills();
        profile.clearBindings();
        profile.skillPoints(profile.skillPoints() + refunded);
        // Recalculation after clearing removes all PASSIVE modifiers, since no skill levels
        // remain.
        stats.recalculate(profile);
        return refunded;
    }

    /** Sets a skill to an exact level without touching skill points. */
    public void setLevel(PlayerProfile profile, SkillDefinition definition, int level) {
        // Clamped to the range 0 to maxLevel, for example 9 becomes 5 with a cap of 5 and -2
        // becomes 0. No event fires and no points change.
        profile.setSkillLevel(definition.id(), Math.min(Math.max(0, level), definition.maxLevel()));
        stats.recalculate(profile);
    }

    // ---------------------------------------------------------------- casting

    /** Outcome of an attempted cast. */
    public enum CastResult {
        SUCCESS,
        UNKNOWN_SKILL,
        NOT_LEARNED,
        NOT_ACTIVE,
        SAFE_ZONE,
        ON_COOLDOWN,
        GLOBAL_COOLDOWN,
        NOT_ENOUGH_RESOURCES,
        NO_TARGET,
        CANCELLED
    }

    /**
     * Attempts to cast an active skill by id. Runs every validation gate,
     * informs the player of failures, and only then consumes costs, sets the
     * cooldown and applies the effects.
     */
    public CastResult cast(Player player, PlayerProfile profile, String skillId) {
        // skillId must not be null; it is lower-cased the same way as in byId.
        SkillDefinition definition = roster.get(skillId.toLowerCase(Locale.ROOT));
        if (definition == null || !definition.enabled()) {
            return fail(player, CastResult.UNKNOWN_SKILL, null);
        }
        if (!definition.isActive()) {
            return fail(player, CastResult.NOT_ACTIVE, definition);
        }

        int level = profile.skillLevel(definition.id());
        if (level <= 0) {
            return fail(player, CastResult.NOT_LEARNED, definition);
        }
        if (respectSafeZones && safeZones.blocksSkills(player.getLocation())) {
            return fail(player, CastResult.SAFE_ZONE, definition);
        }
        if (!cooldowns.isGlobalReady(player.getUniqueId())) {
            return fail(player, CastResult.GLOBAL_COOLDOWN, definition);
        }
        if (!cooldowns.isReady(player.getUniqueId(), definition.id())) {
            return fail(player, CastResult.ON_COOLDOWN, definition);
        }

        // Gather everything we need to validate before committing a single change.
        Map<String, Double> variables = variablesFor(profile, level);
        Map<ResourceType, Double> costs = new EnumMap<>(ResourceType.class);
        definition.costFormulas().forEach((resource, formula) -> {
            double amount = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
            // Costs that evaluate to zero or less are dropped, so a formula can never refund a
            // resource.
            if (amount > 0) {
                costs.put(resource, amount);
            }
        });

        // ---- Pre-cast hook ----------------------------------------------
        // Fired before any cost is consumed or the cooldown committed; a
        // listener may cancel the cast or scale its cost and cooldown.
        SkillPreCastEvent preCast = new SkillPreCastEvent(player, profile, definition.id(), level);
        // The event fires only after every cheap gate has passed. A cancelled cast returns
        // CANCELLED without sending any message.
        Bukkit.getPluginManager().callEvent(preCast);
        if (preCast.isCancelled()) {
            return CastResult.CANCELLED;
        }
        Map<ResourceType, Double> finalCosts = new EnumMap<>(ResourceType.class);
        // Listener scaling applies to every cost alike; for example a cost of 20 with a multiplier
        // of 0.5 becomes 10.
        costs.forEach((resource, amount) -> finalCosts.put(resource, amount * preCast.costMultiplier()));

        // Resource check: all-or-nothing, no partial payment.
        for (Map.Entry<ResourceType, Double> entry : finalCosts.entrySet()) {
            if (!profile.resources().has(entry.getKey(), entry.getValue())) {
                return failResource(player, definition, entry.getKey(), entry.getValue(), profile);
            }
        }

        double range = evaluate(definition.rangeFormula(), variables, 0);
        double radius = evaluate(definition.radiusFormula(), variables, 0);
        double angle = evaluate(definition.coneAngleFormula(), variables, 90);
        List<LivingEntity> selected = targets.select(player, definition.targetMode(), range, radius, angle,
                definition.friendlyFire());

        // Only TARGET mode requires a hit. Other modes still succeed with an empty selection.
        if (definition.targetMode() == TargetMode.TARGET && selected.isEmpty()) {
            return fail(player, CastResult.NO_TARGET, definition);
        }

        // ---- Commit: consume, cool down, apply. ---------------------------
        finalCosts.forEach((resource, amount) -> profile.resources().consume(resource, amount));
        // The cooldown is evaluated only now and scaled by the pre-cast multiplier, for example 8
        // seconds times 0.75 gives 6 seconds, before effectiveMillis converts it for this profile.
        double cooldownSeconds = evaluate(definition.cooldownFormula(), variables, 0)
                * preCast.cooldownMultiplier();
        cooldowns.set(player.getUniqueId(), definition.id(), cooldowns.effectiveMillis(profile, cooldownSeconds));
        // Every successful cast, projectile included, starts the global cooldown.
        cooldowns.triggerGlobal(player.getUniqueId());

        // A projectile skill is handed to the launcher instead of running its
        // effects at the caster's location.
        if (definition.targetMode() == TargetMode.PROJECTILE) {
            ProjectileLauncher.launch(plugin, player, definition, level, variables);
            // The projectile has no targets yet when the cast is announced, so the event gets an
            // empty list and feedback shows 0 targets.
            announce(player, profile, definition, level, List.of());
            return CastResult.SUCCESS;
        }

        Location origin = switch (definition.targetMode()) {
            case LOCATION -> targets.lookedAt(player, range);
            // A TARGET cast here always has at least one entity because of the NO_TARGET check
            // above.
            case TARGET -> selected.isEmpty() ? player.getLocation() : selected.get(0).getLocation();
            default -> player.getLocation();
        };
        run(player, profile, definition, level, origin, selected, variables);
        announce(player, profile, definition, level, selected);
        return CastResult.SUCCESS;
    }

    /**
     * Runs a skill's effect chain with the given variables. An effect that
     * throws is logged and the remaining effects still run.
     *
     * <p>{@code profile} may be {@code null}, as when an entity casts a skill.
     */
    public void run(LivingEntity caster, PlayerProfile profile, SkillDefinition definition,
            int level, Location origin, List<LivingEntity> selected, Map<String, Double> variables) {
        CastContext context = new CastContext(caster, profile, definition, level, origin,
                selected, variables, castServices);
        for (SkillEffect effect : definition.effects()) {
            // Only RuntimeException is caught per effect. An Error still aborts the remaining
            // effects.
            try {
                effect.apply(context);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Effect '" + effect.id() + "' of skill '" + definition.id() + "' threw", exception);
            }
        }
    }

    private void announce(Player player, PlayerProfile profile, SkillDefinition definition,
            int level, List<LivingEntity> selected) {
        Bukkit.getPluginManager().callEvent(new SkillCastEvent(player, profile, definition.id(), level, selected));
        if (showCastFeedback) {
            messages.actionBar(player, "skills.cast", Placeholders.create()
                    .withMarkup("skill", definition.displayName())
                    .with("level", level)
                    .with("targets", selected.size())
                    .build());
        }
    }

    /** The full variable table for a player at a skill level. */
    public Map<String, Double> variablesFor(PlayerProfile profile, int skillLevel) {
        // Sized for every stat plus the three level variables.
        Map<String, Double> variables = new HashMap<>(Stat.values().length + 3);
        variables.put("level", (double) skillLevel);
        // Both aliases resolve to the player's level here.
        variables.put("player_level", (double) profile.level());
        variables.put("max_level", (double) profile.level());
        StatContainer container = profile.stats();
        for (Stat stat : Stat.values()) {
            variables.put(stat.id(), container.get(stat));
        }
        return variables;
    }

    private double evaluate(String formula, Map<String, Double> variables, double fallback) {
        return ExpressionEvaluator.evaluateOrDefault(formula, variables, fallback);
    }

    private CastResult fail(Player player, CastResult result, SkillDefinition definition) {
        String key = switch (result) {
            case UNKNOWN_SKILL -> "skills.unknown";
            case NOT_LEARNED -> "skills.not-learned";
            case NOT_ACTIVE -> "skills.not-active";
            case SAFE_ZONE -> "skills.safe-zone";
            case ON_COOLDOWN -> "skills.on-cooldown";
            case GLOBAL_COOLDOWN -> "skills.global-cooldown";
            case NO_TARGET -> "skills.no-target";
            default -> null;
        };
        // Results with no key here, such as NOT_ENOUGH_RESOURCES or CANCELLED, send no message
        // from this method.
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                    .withMarkup("skill", definition == null ? "?" : definition.displayName())
                    .with("seconds", definition == null ? "0"
                            : Numbers.precise(cooldowns.remainingSeconds(player.getUniqueId(), definition.id())))
                    .build());
        }
        return result;
    }

    private CastResult failResource(Player player, SkillDefinition definition, ResourceType resource,
            double required, PlayerProfile profile) {
        messages.send(player, "skills.not-enough-resource", Placeholders.create()
                .withMarkup("skill", definition.displayName())
                .with("resource", resource.defaultName())
                .with("required", Numbers.whole(required))
                .with("current", Numbers.whole(profile.resources().current(resource)))
                .build());
        return CastResult.NOT_ENOUGH_RESOURCES;
    }

    // ---------------------------------------------------------------- passives

    /**
     * Re-applies every learned passive skill's bonuses and multipliers as
     * {@link ModifierSource#PASSIVE} modifiers whenever the profile's stats
     * are recalculated.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onStatsRecalculated(StatsRecalculatedEvent event) {
        PlayerProfile profile = event.profile();
        StatContainer container = profile.stats();
        // Old passive modifiers are removed first, so repeated recalculations replace them instead
        // of stacking them.
        container.removeSource(ModifierSource.PASSIVE);

        for (Map.Entry<String, Integer> entry : profile.skillLevels().entrySet()) {
            SkillDefinition definition = roster.get(entry.getKey());
            // Unknown ids (for example after a reload dropped a skill), disabled skills and
            // non-passive skills contribute nothing.
            if (definition == null || !definition.enabled() || !definition.isPassive()) {
                continue;
            }
            int level = entry.getValue();
            if (level <= 0) {
                continue;
            }

            Map<String, Double> variables = new HashMap<>(Stat.values().length + 3);
            variables.put("level", (double) level);
            variables.put("player_level", (double) profile.level());
            // For a passive, "max_level" is this skill's own cap.
            variables.put("max_level", (double) definition.maxLevel());
            // Resolve against base stats only, so passives don't compound on each other.
            for (Stat stat : Stat.values()) {
                // Reads base values from the same container whose PASSIVE modifiers were cleared
                // above.
                variables.put(stat.id(), container.base(stat));
            }
            String label = definition.displayName();

            definition.passiveBonuses().forEach((stat, formula) -> {
                double value = evaluate(formula, variables, 0);
                // Zero results add no modifier, keeping the container free of no-op entries.
                if (value != 0) {
                    container.add(StatModifier.add(stat, ModifierSource.PASSIVE, value, label));
                }
            });
            definition.passiveMultipliers().forEach((stat, formula) -> {
                double value = evaluate(formula, variables, 0);
                if (value != 0) {
                    container.add(StatModifier.multiplyTotal(stat, ModifierSource.PASSIVE, value, label));
                }
            });
        }
    }

    // ---------------------------------------------------------------- combat glue

    public TargetSelector targetSelector() {
        return targets;
    }

    /** Installs the summon and mob managers into the casting services. */
    public void summons(SummonManager summons, MobService mobs) {
        // The services record is replaced rather than mutated, so only contexts created after this
        // call see the new managers.
        this.castServices = new CastContext.Services(
                castServices.plugin(), castServices.messages(), castServices.stats(),
                castServices.tasks(), castServices.profiles(), castServices.damage(),
                summons, mobs);
    }

    /**
     * Casts an active skill as a non-player entity, using the given variables
     * and no profile.
     *
     * @return the entities the skill was applied to; empty for a skill that
     *         is not active.
     */
    public List<LivingEntity> castAsEntity(LivingEntity caster, SkillDefinition definition,
            int level, Map<String, Double> variables) {
        // Entity casts skip cooldowns, resource costs, safe zones and cast events; only target
        // selection and effects run.
        if (!definition.isActive()) {
            return List.of();
        }
        double range = evaluate(definition.rangeFormula(), variables, 0);
        double radius = evaluate(definition.radiusFormula(), variables, 0);
        double angle = evaluate(definition.coneAngleFormula(), variables, 90);
        List<LivingEntity> selected = targets.select(caster, definition.targetMode(), range, radius, angle,
                definition.friendlyFire());

        Location origin = switch (definition.targetMode()) {
            case LOCATION -> targets.lookedAt(caster, range);
            case TARGET -> selected.isEmpty() ? caster.getLocation() : selected.get(0).getLocation();
            default -> caster.getLocation();
        };
        run(caster, null, definition, level, origin, selected, variables);
        // The result may be empty, including for TARGET mode, because entity casts have no
        // NO_TARGET gate.
        return selected;
    }

    /**
     * Variables for contexts without a player profile: every stat resolves to
     * its default value, with the given ability and caster levels.
     */
    public Map<String, Double> variablesFor(int abilityLevel, int casterLevel) {
        Map<String, Double> variables = new HashMap<>(Stat.values().length + 3);
        variables.put("level", (double) abilityLevel);
        variables.put("player_level", (double) casterLevel);
        variables.put("max_level", (double) casterLevel);
        for (Stat stat : Stat.values()) {
            // Every stat takes its default value, so formulas give the same result for any entity
            // at the same levels.
            variables.put(stat.id(), stat.defaultValue());
        }
        return variables;
    }

    /**
     * Resolves a projectile's impact into concrete targets. With a positive
     * radius, victims are swept around the impact point; otherwise the struck
     * entity is used, provided it passes friendly-fire filtering.
     */
    public List<LivingEntity> impactTargets(LivingEntity caster, SkillDefinition definition,
            Location impact, LivingEntity direct, double radius) {
        // A positive radius ignores the direct hit and sweeps the area instead. Otherwise the
        // direct hit counts only if it passes friendly-fire filtering.
        if (radius > 0) {
            return targets.around(caster, impact, radius, definition.friendlyFire());
        }
        if (direct != null && targets.isValid(caster, direct, definition.friendlyFire())) {
            return List.of(direct);
        }
        return List.of();
    }

    public CooldownService cooldowns() {
        return cooldowns;
    }

    public ClassService classes() {
        return classes;
    }

    public boolean clearsCooldownsOnDeath() {
        return clearCooldownsOnDeath;
    }

    /** Maps an {@link Unlockable} verdict to its message key. */
    public String messageKeyFor(Unlockable verdict) {
        // This switch has no default, so adding an Unlockable constant requires a matching case
        // here before the code compiles.
        return switch (verdict) {
            case ALLOWED -> "skills.learned";
            case UNKNOWN_SKILL -> "skills.unknown";
            case DISABLED -> "skills.disabled";
            case WRONG_CLASS -> "skills.wrong-class";
            case LEVEL_TOO_LOW -> "skills.level-too-low";
            case MISSING_PREREQUISITE -> "skills.missing-prerequisite";
            case MAX_LEVEL -> "skills.max-level";
            case NO_SKILL_POINTS -> "skills.no-points";
            case NO_PERMISSION -> "skills.no-permission";
        };
    }

    @Override
    public void stop() {
        // Unregistering stops passive re-application; the roster is then emptied until the next
        // start.
        HandlerList.unregisterAll(this);
        roster.clear();
    }
}
