/*
 * calculate builds a DamageContext and passes it through applyCombo, rollCritical, applyMitigation
 * and applyPostEffectRates in that order, then fires RPGDamageEvent so listeners can adjust or
 * cancel it. The order matters: mitigation starts from amplified(), so the combo and critical
 * values must already be set. applyDirect calls calculate and then deals finalDamage to the victim
 * while holding the context in pending. applyAftermath applies life steal, thorns, the victim's
 * combo reset and indicators. reload reads every setting from damage.yml and checks the armor
 * formula before any hit uses it.
 */
package com.garvevel.combat.damage;

import com.garvevel.api.event.RPGDamageEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Owns the damage pipeline: amplification by combos and criticals first, then
 * mitigation by armor, penetration and resistance, and finally the follow-ups
 * (life steal, thorns, indicators).
 */
public final class DamageEngine implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final ProfileService profiles;
    private final ComboService combos;
    private final DamageIndicatorService indicators;

    /**
     * The calculation currently being applied, so a hit dealt by the engine
     * itself can be told apart from a genuine incoming one.
     */
    private DamageContext pending;

    /**
     * With the default formula, 50 effective armor gives 50/150 ≈ 0.333 mitigation, and very high
     * armor is held at 0.85.
     */
    private String armorFormula =
            "clamp(effective_armor / (effective_armor + 100), 0, 0.85)";
    /**
     * finish never returns less than this floor for a resolved hit.
     */
    private double minimumDamage = 0.5;
    private double mobDamageMultiplier = 1.0;
    private double pvpDamageMultiplier = 1.0;
    private boolean lifeStealEnabled = true;
    private boolean thornsEnabled = true;
    /**
     * Stored and exposed through its getter. The engine never reads it while dealing damage.
     */
    private int invincibilityTicks = 10;
    private boolean overrideInvincibility = true;

    public DamageEngine(Plugin plugin, ConfigService configs, ProfileService profiles,
            ComboService combos, DamageIndicatorService indicators) {
        this.plugin = plugin;
        this.configs = configs;
        this.profiles = profiles;
        this.combos = combos;
        this.indicators = indicators;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("damage.yml");
        armorFormula = config.getString("formulas.armor-mitigation",
                "clamp(effective_armor / (effective_armor + 100), 0, 0.85)");
        // The minimum damage and the invincibility ticks cannot be negative. The multipliers are
        // taken as configured.
        minimumDamage = Math.max(0.0, config.getDouble("minimum-damage", 0.5));
        mobDamageMultiplier = config.getDouble("multipliers.mob-damage", 1.0);
        pvpDamageMultiplier = config.getDouble("multipliers.pvp-damage", 1.0);
        lifeStealEnabled = config.getBoolean("life-steal.enabled", true);
        thornsEnabled = config.getBoolean("thorns.enabled", true);
        invincibilityTicks = Math.max(0, config.getInt("invincibility-ticks", 10));
        overrideInvincibility = config.getBoolean("override-invincibility", true);

        // The sample uses the same six variable names that applyMitigation supplies, so the check
        // evaluates the formula the way a real hit would.
        Map<String, Double> sample = new HashMap<>();
        sample.put("effective_armor", 50.0);
        sample.put("armor", 50.0);
        sample.put("penetration", 0.0);
        sample.put("damage", 10.0);
        sample.put("attacker_level", 1.0);
        sample.put("victim_level", 1.0);
        if (!ExpressionEvaluator.isValid(armorFormula, sample)) {
            plugin.getLogger().severe(
                    "damage.yml armor-mitigation formula is invalid; falling back to the default.");
            armorFormula = "clamp(effective_armor / (effective_armor + 100), 0, 0.85)";
        }
    }

    /** Builds and fully resolves a damage context without applying it. */
    public DamageContext calculate(Entity attacker, LivingEntity victim, DamageType type,
            double baseDamage, String sourceLabel) {
        // The profile is null for non-player attackers and for players with no profile found, and
        // every later stage checks for that.
        PlayerProfile attackerProfile = attacker instanceof Player player
                ? profiles.find(player).orElse(null) : null;
        PlayerProfile victimProfile = victim instanceof Player victimPlayer
                ? profiles.find(victimPlayer).orElse(null) : null;

        DamageContext context = new DamageContext(attacker, victim,
                attackerProfile, victimProfile, type, baseDamage, sourceLabel);

        // The combo stage also advances the attacker's streak through registerHit, so the streak
        // grows whenever calculate runs for a player attacker.
        applyCombo(context);
        rollCritical(context);
        applyMitigation(context);
        applyPostEffectRates(context);

        // Give addons a veto and a chance to adjust the final number.
        Bukkit.getPluginManager().callEvent(new RPGDamageEvent(context));
        // Listeners may have cancelled or changed the context. Nothing has been dealt yet, so
        // callers must check isCancelled.
        return context;
    }

    private void applyCombo(DamageContext context) {
        // Only player attackers build streaks. Mobs and null attackers leave the multiplier at
        // 1.0.
        if (!(context.attacker() instanceof Player player) || !combos.isEnabled()) {
            return;
        }
        int count = combos.registerHit(player);
        context.comboCount(count);
        context.comboMultiplier(combos.multiplierFor(count));
    }

    private void rollCritical(DamageContext context) {
        PlayerProfile profile = context.attackerProfile();
        // Criticals need an attacker profile and a type that goes through mitigation.
        if (profile == null || context.type().bypassesMitigation()) {
            return;
        }
        double chance = profile.stats().get(Stat.CRITICAL_CHANCE);
        if (chance <= 0.0) {
            return;
        }
        // The chance is a fraction: 0.25 crits about one hit in four, and 1.0 or more always
        // crits. A CRITICAL_DAMAGE of 0.5 gives a 1.5 multiplier.
        if (ThreadLocalRandom.current().nextDouble() < chance) {
            context.critical(true);
            context.criticalMultiplier(1.0 + profile.stats().get(Stat.CRITICAL_DAMAGE));
        }
    }

    private void applyMitigation(DamageContext context) {
        double damage = context.amplified();

        // Types that bypass mitigation go straight to finish, which also skips true damage for
        // them.
        if (context.type().bypassesMitigation()) {
            context.finalDamage(finish(context, damage));
            return;
        }

        double penetration = context.attackerProfile() == null
                ? 0.0 : context.attackerProfile().stats().get(Stat.ARMOR_PENETRATION);
        context.penetration(penetration);

        double armor = armorOf(context.victim(), context.victimProfile());
        context.armor(armor);

        if (context.type().isReducedByArmor() && armor > 0.0) {
            // With armor 100 and penetration 0.3, effective armor is 70. The default formula gives
            // 70/170 ≈ 0.412, so 20 damage drops to about 11.76.
            double effectiveArmor = armor * (1.0 - context.penetration());
            Map<String, Double> variables = new HashMap<>(6);
            variables.put("effective_armor", effectiveArmor);
            variables.put("armor", armor);
            variables.put("penetration", context.penetration());
            variables.put("damage", damage);
            variables.put("attacker_level", levelOf(context.attackerProfile()));
            variables.put("victim_level", levelOf(context.victimProfile()));

            // A formula that fails to evaluate counts as 0 mitigation rather than aborting the
            // hit.
            double mitigation = ExpressionEvaluator.evaluateOrDefault(armorFormula, variables, 0.0);
            // Armor can never negate an attack on its own.
            mitigation = Math.min(0.95, Math.max(0.0, mitigation));
            context.armorMitigation(mitigation);
            damage *= 1.0 - mitigation;
        }

        Stat resistanceStat = context.type().resistanceStat();
        // Types without a resistance stat and victims without a profile skip this step.
        if (resistanceStat != null && context.victimProfile() != null) {
            double resistance = context.victimProfile().stats().get(resistanceStat);
            context.resistance(resistance);
            damage *= 1.0 - Math.min(0.95, Math.max(0.0, resistance));
        }

        if (context.victimProfile() != null) {
            double reduction = context.victimProfile().stats().get(Stat.DAMAGE_REDUCTION);
            context.flatReduction(reduction);
            // The three reductions multiply rather than add: 0.4 armor, 0.2 resistance and 0.1
            // reduction leave 0.6 × 0.8 × 0.9 = 0.432 of the damage.
            damage *= 1.0 - Math.min(0.95, Math.max(0.0, reduction));
        }

        context.finalDamage(finish(context, damage));
    }

    private double finish(DamageContext context, double damage) {
        // True damage is added after mitigation, so armor and resistance never reduce it.
        if (context.attackerProfile() != null && !context.type().bypassesMitigation()) {
            damage += context.attackerProfile().stats().get(Stat.TRUE_DAMAGE);
        }
        // Only player-versus-player hits use the PvP multiplier. Any non-player attacker uses the
        // mob multiplier. A player hitting a mob, or damage with a null attacker, gets neither.
        if (context.isPlayerVersusPlayer()) {
            damage *= pvpDamageMultiplier;
        } else if (!(context.attacker() instanceof Player) && context.attacker() != null) {
            damage *= mobDamageMultiplier;
        }
        // The floor also lifts hits that mitigation nearly erased, so 0.2 becomes 0.5 with the
        // default.
        return Math.max(minimumDamage, damage);
    }

    private void applyPostEffectRates(DamageContext context) {
        // Only the rates are copied here. applyAftermath turns them into healing and reflected
        // damage.
        if (lifeStealEnabled && context.attackerProfile() != null) {
            context.lifeSteal(context.attackerProfile().stats().get(Stat.LIFE_STEAL));
        }
        if (thornsEnabled && context.victimProfile() != null) {
            context.thorns(context.victimProfile().stats().get(Stat.THORNS));
        }
    }

    private double armorOf(LivingEntity victim, PlayerProfile profile) {
        // Players use their armor stat. Other entities fall back to their base armor attribute,
        // and to 0 when that attribute is missing.
        if (profile != null) {
            return profile.stats().get(Stat.ARMOR);
        }
        return AttributeCompat.base(victim, AttributeCompat.resolve("armor"), 0.0);
    }

    private double levelOf(PlayerProfile profile) {
        // Entities without a profile count as level 1 in the armor formula.
        return profile == null ? 1.0 : profile.level();
    }

    /**
     * Applies the post-resolution effects of a calculated hit: life steal,
     * thorns, combo reset of the victim and indicators.
     */
    public void applyAftermath(DamageContext context) {
        // Cancelled or zero-damage hits trigger none of the follow-ups, including the indicator.
        if (context.isCancelled() || context.finalDamage() <= 0.0) {
            return;
        }

        if (context.lifeSteal() > 0.0 && context.attacker() instanceof LivingEntity healer) {
            // A final damage of 20 at a life steal of 0.1 heals 2. A healer at 19 of 20 is set to
            // 20, and the indicator shows the 1 actually healed. Healers at 0 health or already at
            // full health get nothing.
            double healed = context.finalDamage() * context.lifeSteal();
            double maximum = healer.getMaxHealth();
            double before = healer.getHealth();
            if (before > 0.0 && before < maximum) {
                healer.setHealth(Math.min(maximum, before + healed));
                indicators.showHeal(healer.getLocation(), Math.min(healed, maximum - before));
            }
        }

        // The reflection uses setHealth rather than damage, so no damage event or pipeline runs
        // for it. It is skipped when the attacker is also the victim.
        if (context.thorns() > 0.0 && context.attacker() instanceof LivingEntity target
                && !target.equals(context.victim())) {
            double reflected = context.finalDamage() * context.thorns();
            if (reflected > 0.0) {
                double remaining = target.getHealth() - reflected;
                // setHealth rejects negative values, so lethal reflection sets health to exactly
                // 0.
                if (remaining <= 0.0) {
                    target.setHealth(0.0);
                } else {
                    target.setHealth(remaining);
                }
            }
        }

        if (context.victim() instanceof Player player) {
            // The victim's streak ends only if ComboService is configured to reset on damage
            // taken.
            combos.onDamageTaken(player.getUniqueId());
        }

        indicators.show(context);
    }

    /**
     * Calculates a hit and deals it to the victim. The calculation is recorded
     * as pending while the damage is dealt, so listeners can recognise it.
     */
    public DamageContext applyDirect(Entity attacker, LivingEntity victim, DamageType type,
            double baseDamage, String sourceLabel) {
        // These early exits happen before calculate, so they neither register a combo nor fire the
        // event.
        if (victim.isDead() || baseDamage <= 0.0) {
            return null;
        }
        DamageContext context = calculate(attacker, victim, type, baseDamage, sourceLabel);
        if (context.isCancelled()) {
            return null;
        }
        // pending is cleared in finally, so a damage call that throws cannot leave a stale context
        // behind.
        pending = context;
        try {
            if (overrideInvincibility) {
                // Clearing the no-damage ticks stops the server from ignoring a hit that lands
                // during the victim's invulnerability window.
                victim.setNoDamageTicks(0);
            }
            if (attacker instanceof LivingEntity source) {
                // Passing the source attributes the hit to the attacker. Other attackers,
                // including null, deal sourceless damage.
                victim.damage(context.finalDamage(), source);
            } else {
                victim.damage(context.finalDamage());
            }
        } finally {
            pending = null;
        }
        return context;
    }

    /** The calculation currently being applied, or {@code null} outside one. */
    public DamageContext pending() {
        return pending;
    }

    /** The configured invincibility window in ticks. */
    public int invincibilityTicks() {
        return invincibilityTicks;
    }

    public boolean overridesInvincibility() {
        return overrideInvincibility;
    }

    public DamageIndicatorService indicators() {
        return indicators;
    }

    public ComboService combos() {
        return combos;
    }
}
