/*
 * Runtime state of one spawned boss, tied to its LivingEntity and definition. It tracks an
 * effective max health and a damage scale used for the health ratio and damage scaling. It also
 * keeps the phase index, which only ever moves forward, the enrage flag, a shared ability timer
 * plus per-ability cooldowns, and the damage ledger. The last combat time is kept for idleness
 * checks, along with the bar that BossBarService attaches. All timing uses
 * System.currentTimeMillis, so callers passing "now" must use the same clock.
 */
package com.garvevel.boss;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;

/**
 * A boss alive in the world. Owns its hate table, phase position, ability
 * cooldowns, spawn anchor and damage-contribution ledger.
 */
public final class BossInstance {

    /**
     * A random id separate from the entity's own UUID.
     */
    private final UUID instanceId = UUID.randomUUID();
    private final BossDefinition definition;
    private final LivingEntity entity;
    private final AggroTable aggro = new AggroTable();
    /** Who hurt this boss and for how much. */
    private final Map<UUID, Double> damageContributions = new LinkedHashMap<>();
    private final Map<String, Long> abilityCooldowns = new HashMap<>();
    private final Location spawnLocation;
    private final long spawnedAt = System.currentTimeMillis();

    private BossBar bossBar;
    private double effectiveMaxHealth;
    private double damageScale = 1.0D;
    private int phaseIndex;
    private boolean enraged;
    private long lastAbilityAt;
    private long lastCombatAt = System.currentTimeMillis();
    private boolean defeated;

    public BossInstance(BossDefinition definition, LivingEntity entity) {
        this.definition = definition;
        this.entity = entity;
        // Cloned so the spawn anchor stays fixed even if the returned Location is later mutated.
        this.spawnLocation = entity.getLocation().clone();
        // Starts at the definition's health; the setter can raise or lower it later, floored at 1.
        this.effectiveMaxHealth = definition.maxHealth();
    }

    public UUID instanceId() {
        return instanceId;
    }

    public BossDefinition definition() {
        return definition;
    }

    public LivingEntity entity() {
        return entity;
    }

    public UUID entityId() {
        return entity.getUniqueId();
    }

    public AggroTable aggro() {
        return aggro;
    }

    public Location spawnLocation() {
        return spawnLocation;
    }

    public long spawnedAt() {
        return spawnedAt;
    }

    public long ageSeconds() {
        return (System.currentTimeMillis() - spawnedAt) / 1000L;
    }

    public boolean isStale() {
        // A boss counts as stale once defeated, or when its entity is missing, invalid or dead.
        return defeated || entity == null || !entity.isValid() || entity.isDead();
    }

    public boolean isDefeated() {
        return defeated;
    }

    public void markDefeated() {
        this.defeated = true;
    }

    // ------------------------------------------------------------------
    // Damage scaling and effective health.
    // ------------------------------------------------------------------

    public double damageScale() {
        return damageScale;
    }

    public void damageScale(double damageScale) {
        // Clamped to 0.0001..1: 2.0 becomes 1, and 0 becomes 0.0001, so scaled damage never drops
        // to exactly zero.
        this.damageScale = Math.min(1.0D, Math.max(0.0001D, damageScale));
    }

    public boolean isHealthCapped() {
        // The tolerance means a scale of 0.9995 is treated as uncapped.
        return damageScale < 0.999D;
    }

    public double effectiveMaxHealth() {
        return effectiveMaxHealth;
    }

    public void effectiveMaxHealth(double effectiveMaxHealth) {
        this.effectiveMaxHealth = Math.max(1.0D, effectiveMaxHealth);
    }

    public double healthFraction() {
        // With the setter's floor of 1 the zero check only guards the entity being null.
        if (entity == null || effectiveMaxHealth <= 0.0D) {
            return 0.0D;
        }
        // Clamped, so 300 health against an effective max of 200 reads as 1.0.
        return Math.min(1.0D, Math.max(0.0D, entity.getHealth() / effectiveMaxHealth));
    }

    // ------------------------------------------------------------------
    // Phases.
    // ------------------------------------------------------------------

    public int phaseIndex() {
        return phaseIndex;
    }

    public BossPhase currentPhase() {
        return definition.phase(phaseIndex);
    }

    /** Advances to a later phase if health has reached its threshold. Returns the new phase, or null. */
    public BossPhase advancePhaseIfNeeded() {
        // Only a higher index is taken, so healing back above a threshold never reverts the phase.
        // Null means no change, which lets callers run phase-entry effects once per transition.
        BossPhase target = definition.phaseFor(healthFraction());
        if (target != null && target.index() > phaseIndex) {
            phaseIndex = target.index();
            return target;
        }
        return null;
    }

    public boolean isEnraged() {
        return enraged;
    }

    public void enrage() {
        this.enraged = true;
    }

    public double outgoingDamageMultiplier() {
        BossPhase phase = currentPhase();
        double multiplier = phase == null ? 1.0D : phase.damageMultiplier();
        // A phase multiplier of 1.2 while enraged with a 1.5 enrage multiplier gives 1.8.
        return enraged ? multiplier * definition.enrageDamageMultiplier() : multiplier;
    }

    public double incomingDamageMultiplier() {
        BossPhase phase = currentPhase();
        // A zero or negative defense leaves damage unchanged; a defense of 2 returns 0.5, halving
        // incoming damage.
        if (phase == null || phase.defenseMultiplier() <= 0.0D) {
            return 1.0D;
        }
        return 1.0D / phase.defenseMultiplier();
    }

    // ------------------------------------------------------------------
    // Ability scheduling.
    // ------------------------------------------------------------------

    public boolean canCastAbility(long now) {
        BossPhase phase = currentPhase();
        if (phase == null || !phase.hasAbilities()) {
            return false;
        }
        // This interval is shared by all abilities. lastAbilityAt starts at 0, so the first cast
        // is allowed at once; 6.0 seconds becomes 6000 ms.
        return now - lastAbilityAt >= (long) (phase.abilityIntervalSeconds() * 1000.0D);
    }

    /**
     * The shared timer is always reset, while a per-ability cooldown is stored only when positive.
     */
    public void markAbilityCast(String abilityId, long now, long individualCooldownMillis) {
        lastAbilityAt = now;
        if (individualCooldownMillis > 0L) {
            abilityCooldowns.put(abilityId, now + individualCooldownMillis);
        }
    }

    public boolean isAbilityReady(String abilityId, long now) {
        Long ready = abilityCooldowns.get(abilityId);
        // An ability that was never given a cooldown counts as ready.
        return ready == null || ready <= now;
    }

    // ------------------------------------------------------------------
    // Contribution ledger.
    // ------------------------------------------------------------------

    public void recordDamage(UUID player, double amount) {
        if (player == null || amount <= 0.0D) {
            return;
        }
        // Amounts are summed per player, and the linked map keeps the order in which players first
        // dealt damage.
        damageContributions.merge(player, amount, Double::sum);
        lastCombatAt = System.currentTimeMillis();
    }

    public Map<UUID, Double> damageContributions() {
        // Callers get an immutable copy and cannot change the ledger.
        return Map.copyOf(damageContributions);
    }

    public UUID topContributor() {
        // Null when no player has damaged the boss.
        return damageContributions.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    public long secondsSinceCombat() {
        // Whole seconds, truncated.
        return (System.currentTimeMillis() - lastCombatAt) / 1000L;
    }

    /**
     * Keeps the boss from counting as idle when it deals or takes damage that adds no player
     * contribution.
     */
    public void touchCombat() {
        this.lastCombatAt = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // Boss bar.
    // ------------------------------------------------------------------

    public BossBar bossBar() {
        return bossBar;
    }

    public void bossBar(BossBar bossBar) {
        this.bossBar = bossBar;
    }

    public double distanceFromSpawn() {
        if (entity == null || entity.getWorld() != spawnLocation.getWorld()) {
            // A boss in another world reports the largest double, so any distance limit treats it
            // as far away instead of computing a cross-world distance.
            return Double.MAX_VALUE;
        }
        return entity.getLocation().distance(spawnLocation);
    }
}
