/*
 * Holds the participants of one hit, fixed at construction, next to the values each pipeline stage
 * writes: the combo and critical factors, armor and penetration, mitigation fractions, post-hit
 * rates and the final amount. Most setters clamp their input so damage, multipliers and rates are
 * never negative, and penetration stays within 0 to 1. armorMitigation, resistance and
 * flatReduction store whatever they are given. amplified is computed on each call from the base,
 * combo and critical values, and totalMitigated compares it with finalDamage, so both follow any
 * later edit by a stage or event listener.
 */
package com.garvevel.combat.damage;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Mutable state of a single damage calculation.
 *
 * <p>The {@link DamageEngine} creates one of these per hit, runs it through the
 * mitigation pipeline, exposes it to listeners via {@code RPGDamageEvent}, and
 * finally applies the resulting {@link #finalDamage()}.</p>
 */
public final class DamageContext {

    /**
     * May be any entity, or null when the engine is asked to calculate damage without a source.
     */
    private final Entity attacker;
    private final LivingEntity victim;
    /**
     * Null when that side is not a player or has no profile, as DamageEngine.calculate builds
     * them.
     */
    private final PlayerProfile attackerProfile;
    private final PlayerProfile victimProfile;
    private final String sourceLabel;

    private DamageType type;
    private double baseDamage;
    private boolean critical;
    /**
     * Both multipliers start at 1.0, so amplified equals baseDamage when the combo and critical
     * stages skip a hit.
     */
    private double criticalMultiplier = 1.0;
    private int comboCount;
    private double comboMultiplier = 1.0;
    private double armor;
    private double penetration;
    /**
     * The fraction removed by armor. The engine stores it only after clamping it to 0 to 0.95.
     */
    private double armorMitigation;
    /**
     * The engine stores the victim's raw resistance and flat reduction stats here, before it
     * clamps them for use.
     */
    private double resistance;
    private double flatReduction;
    private double lifeSteal;
    private double thorns;
    private double finalDamage;
    private boolean cancelled;
    /**
     * Listeners can turn this off to suppress the floating number without cancelling the hit.
     */
    private boolean showIndicator = true;

    public DamageContext(Entity attacker, LivingEntity victim,
            PlayerProfile attackerProfile, PlayerProfile victimProfile,
            DamageType type, double baseDamage, String sourceLabel) {
        this.attacker = attacker;
        this.victim = victim;
        this.attackerProfile = attackerProfile;
        this.victimProfile = victimProfile;
        this.type = type;
        this.baseDamage = baseDamage;
        // finalDamage starts at the unmodified base, so a context read before mitigation reports
        // the raw hit.
        this.finalDamage = baseDamage;
        this.sourceLabel = sourceLabel;
    }

    public Entity attacker() {
        return attacker;
    }

    public LivingEntity victim() {
        return victim;
    }

    public PlayerProfile attackerProfile() {
        return attackerProfile;
    }

    public PlayerProfile victimProfile() {
        return victimProfile;
    }

    public boolean isPlayerVersusPlayer() {
        // Both sides must be players. Null or non-player attackers such as mobs give false.
        return attacker instanceof Player && victim instanceof Player;
    }

    public String sourceLabel() {
        return sourceLabel;
    }

    public DamageType type() {
        return type;
    }

    public void type(DamageType type) {
        this.type = type;
    }

    public double baseDamage() {
        return baseDamage;
    }

    public void baseDamage(double baseDamage) {
        // Negative input becomes 0 rather than healing the victim.
        this.baseDamage = Math.max(0.0, baseDamage);
    }

    public boolean isCritical() {
        return critical;
    }

    public void critical(boolean critical) {
        this.critical = critical;
    }

    public double criticalMultiplier() {
        return criticalMultiplier;
    }

    public void criticalMultiplier(double criticalMultiplier) {
        // Only takes effect while the critical flag is set, because amplified ignores it
        // otherwise.
        this.criticalMultiplier = Math.max(0.0, criticalMultiplier);
    }

    public int comboCount() {
        return comboCount;
    }

    public void comboCount(int comboCount) {
        this.comboCount = Math.max(0, comboCount);
    }

    public double comboMultiplier() {
        return comboMultiplier;
    }

    public void comboMultiplier(double comboMultiplier) {
        this.comboMultiplier = Math.max(0.0, comboMultiplier);
    }

    public double armor() {
        return armor;
    }

    public void armor(double armor) {
        this.armor = Math.max(0.0, armor);
    }

    public double penetration() {
        return penetration;
    }

    public void penetration(double penetration) {
        // Clamped to a fraction, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.penetration = Math.min(1.0, Math.max(0.0, penetration));
    }

    public double armorMitigation() {
        return armorMitigation;
    }

    public void armorMitigation(double armorMitigation) {
        this.armorMitigation = armorMitigation;
    }

    public double resistance() {
        return resistance;
    }

    public void resistance(double resistance) {
        this.resistance = resistance;
    }

    public double flatReduction() {
        return flatReduction;
    }

    public void flatReduction(double flatReduction) {
        this.flatReduction = flatReduction;
    }

    /** Damage prevented by armor, resistance and flat reduction combined. */
    public double totalMitigated() {
        // With a base of 10, a combo multiplier of 1.12 and a critical multiplier of 1.5,
        // amplified is 16.8, and a final damage of 12 reports 4.8. The result drops to 0 when
        // later additions such as true damage push finalDamage above amplified.
        return Math.max(0.0, amplified() - finalDamage);
    }

    /** Damage before any mitigation, after critical and combo amplification. */
    public double amplified() {
        // The critical multiplier applies only when the critical flag is set.
        return baseDamage * comboMultiplier * (critical ? criticalMultiplier : 1.0);
    }

    public double lifeSteal() {
        return lifeSteal;
    }

    public void lifeSteal(double lifeSteal) {
        this.lifeSteal = Math.max(0.0, lifeSteal);
    }

    public double thorns() {
        return thorns;
    }

    public void thorns(double thorns) {
        this.thorns = Math.max(0.0, thorns);
    }

    public double finalDamage() {
        return finalDamage;
    }

    public void finalDamage(double finalDamage) {
        // The floor is 0, not the engine's minimum damage, so a listener can lower a hit below
        // that minimum.
        this.finalDamage = Math.max(0.0, finalDamage);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean showIndicator() {
        return showIndicator;
    }

    public void showIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }
}
