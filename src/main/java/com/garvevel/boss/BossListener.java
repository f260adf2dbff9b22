/*
 * Bukkit listener, registered on start and unregistered on stop, that connects game events to
 * BossService and each BossInstance. Damage runs through the victim boss's defense and health
 * scaling, then the attacking boss's outgoing multiplier. Player damage is recorded both as threat
 * and as contribution. Heals, taunt skill casts and quits adjust hate tables, and deaths clear
 * vanilla drops before the defeat goes to the service.
 */
package com.garvevel.boss;

import com.garvevel.api.event.RPGDamageEvent;
import com.garvevel.api.event.SkillCastEvent;
import com.garvevel.combat.damage.DamageContext;
import com.garvevel.core.service.Service;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Adjusts damage to and from bosses, feeds hate from player damage and nearby
 * healing, applies taunts, and converts a boss's death into an encounter defeat.
 */
public final class BossListener implements Listener, Service {

    private final Plugin plugin;
    private final BossService bosses;

    public BossListener(Plugin plugin, BossService bosses) {
        this.plugin = plugin;
        this.bosses = bosses;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Applies a victim boss's defense and health scaling, records threat and
     * damage from attacking players, then applies an attacking boss's
     * outgoing multiplier.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRpgDamage(RPGDamageEvent event) {
        DamageContext context = event.context();
        BossInstance victimBoss = context.victim() != null
                ? bosses.instanceOf(context.victim().getUniqueId()).orElse(null)
                : null;
        if (victimBoss != null) {
            // Defense applies before health scaling. Example: 100 damage with defense 2 and scale
            // 0.5 becomes 50, then 25, and that 25 is what the attacker gains as threat and
            // contribution.
            context.finalDamage(context.finalDamage() * victimBoss.incomingDamageMultiplier());
            if (victimBoss.isHealthCapped()) {
                context.finalDamage(context.finalDamage() * victimBoss.damageScale());
            }
            // Only players earn threat and contribution, but any hit still refreshes the boss's
            // combat time.
            if (context.attacker() instanceof Player attacker) {
                victimBoss.aggro().add(attacker.getUniqueId(), context.finalDamage());
                victimBoss.recordDamage(attacker.getUniqueId(), context.finalDamage());
            }
            victimBoss.touchCombat();
        }

        // Damage without an attacker, such as environmental damage, needs no outgoing multiplier.
        if (context.attacker() == null) {
            return;
        }
        // When one boss hits another, both blocks apply in turn, with the attacker's multiplier
        // applied after the victim's scaling.
        BossInstance attackerBoss = bosses.instanceOf(context.attacker().getUniqueId()).orElse(null);
        if (attackerBoss != null) {
            context.finalDamage(context.finalDamage() * attackerBoss.outgoingDamageMultiplier());
            attackerBoss.touchCombat();
        }
    }

    /**
     * Healing a player near a boss that already has hate adds threat for the
     * healed player on that boss.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent event) {
        // Only positive heals on players count.
        if (!(event.getEntity() instanceof Player healed) || event.getAmount() <= 0.0D) {
            return;
        }
        for (BossInstance instance : bosses.activeInstances()) {
            double multiplier = instance.definition().healingThreatMultiplier();
            // A multiplier of zero turns healing threat off for that boss.
            if (multiplier <= 0.0D) {
                continue;
            }
            // In effect this skips bosses whose table is empty, so healing only draws hate from a
            // boss already in combat. Healing 8 with a multiplier of 0.5 adds 4 threat.
            if (instance.aggro().threatOf(healed.getUniqueId()) <= 0.0D
                    && instance.aggro().size() == 0) {
                continue;
            }
            if (!isNearby(instance, healed)) {
                continue;
            }
            instance.aggro().add(healed.getUniqueId(), event.getAmount() * multiplier);
        }
    }

    private boolean isNearby(BossInstance instance, Player player) {
        LivingEntity entity = instance.entity();
        if (entity == null || !entity.isValid() || entity.getWorld() != player.getWorld()) {
            return false;
        }
        // The boss bar range doubles as the healing-threat radius; the world check above prevents
        // a cross-world distance.
        double radius = instance.definition().bossBarRange();
        return entity.getLocation().distanceSquared(player.getLocation()) <= radius * radius;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        BossInstance instance = bosses.instanceOf(entity.getUniqueId()).orElse(null);
        // An entity carrying the boss key without a live instance still loses its drops and
        // experience.
        if (instance == null) {
            // An entity tagged as a boss without a live instance still drops nothing.
            if (entity.getPersistentDataContainer().has(bosses.bossKey(),
                    PersistentDataType.STRING)) {
                event.getDrops().clear();
                event.setDroppedExp(0);
            }
            return;
        }
        // Vanilla drops and experience are cleared; the defeat is handled by the service.
        event.getDrops().clear();
        event.setDroppedExp(0);
        // getKiller can be null when no player landed the killing blow; the service receives it as
        // is.
        bosses.handleDefeat(instance, entity.getKiller());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSkillCast(SkillCastEvent event) {
        // Any cast of a skill the service treats as a taunt applies the taunt for its caster.
        if (!bosses.isTauntSkill(event.skillId())) {
            return;
        }
        bosses.applyTaunt(event.caster());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        for (BossInstance instance : bosses.activeInstances()) {
            // Removing the player from every table also clears a taunt they held.
            instance.aggro().remove(event.getPlayer().getUniqueId());
        }
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
