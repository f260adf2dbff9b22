/*
 * Filters targeting and damage involving summons, and reacts to summon deaths and to owner
 * lifecycle events. Targeting events pass behaviour checks from SummonManager and then
 * TargetingService.canTarget. Damage events are judged by RelationshipManager.canAttack after any
 * projectile is traced back to its shooter. When an owner quits, dies or changes world, the
 * matching policy from MobService goes to applyPolicy; quitting also despawns the owner's
 * non-persistent summons, and joining schedules a delayed restore. No handler fires until start
 * registers this listener, and stop removes every handler it registered.
 */
package com.garvevel.entity;

import com.garvevel.api.event.SummonDeathEvent;
import com.garvevel.api.event.SummonDespawnEvent;
import com.garvevel.core.service.Service;
import com.garvevel.relationship.RelationshipManager;
import com.garvevel.targeting.TargetingService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Enforces summon behaviour against vanilla targeting, applies the configured disconnect /
 * death / world-change policies, and handles summon deaths.
 */
public final class SummonListener implements Listener, Service {

    private final Plugin plugin;
    private final SummonManager summons;
    private final MobService mobs;
    private final RelationshipManager relationships;
    private final TargetingService targeting;

    public SummonListener(Plugin plugin, SummonManager summons, MobService mobs,
                          RelationshipManager relationships, TargetingService targeting) {
        this.plugin = plugin;
        this.summons = summons;
        this.mobs = mobs;
        this.relationships = relationships;
        this.targeting = targeting;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // --- AI target control -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        Entity entity = event.getEntity();
        Entity target = event.getTarget();
        // A null target means the mob is dropping its target, which is never blocked, and with
        // summons disabled every event passes through untouched.
        if (target == null || !summons.isEnabled()) {
            return;
        }
        if (!relationships.isSummon(entity)) {
            return;
        }
        // Summons that neither retaliate nor seek targets never acquire a target.
        BehaviorMode behavior = summons.behaviorOf(entity);
        if (!behavior.retaliates() && !behavior.seeksTargets()) {
            event.setCancelled(true);
            event.setTarget(null);
            return;
        }
        // Summons that don't retaliate must not acquire targets from attack-driven reasons.
        if (isRetaliation(event.getReason()) && !behavior.retaliates()) {
            event.setCancelled(true);
            event.setTarget(null);
            return;
        }
        // Reached only when the behaviour allows targeting for this reason; the specific target is
        // then checked against the behaviour.
        if (!targeting.canTarget(entity, target, behavior)) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTargetLiving(EntityTargetLivingEntityEvent event) {
        LivingEntity target = event.getTarget();
        if (target == null || !summons.isEnabled() ||
                !relationships.isSummon(event.getEntity())) {
            return;
        }
        // Unlike onTarget, no reason or behaviour-mode filter is applied here, only the canTarget
        // check.
        BehaviorMode behavior = summons.behaviorOf(event.getEntity());
        if (!targeting.canTarget(event.getEntity(), target, behavior)) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    /**
     * CUSTOM counts as retaliation, so a target set through the CUSTOM reason is also refused to a
     * summon that does not retaliate.
     */
    private boolean isRetaliation(EntityTargetEvent.TargetReason reason) {
        return reason == EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY
                || reason == EntityTargetEvent.TargetReason.TARGET_ATTACKED_OWNER
                || reason == EntityTargetEvent.TargetReason.OWNER_ATTACKED_TARGET
                || reason == EntityTargetEvent.TargetReason.CUSTOM;
    }

    // --- Hit enforcement -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity source = resolveSource(event.getDamager());
        if (source == null || !summons.isEnabled()) {
            return;
        }
        // Only fights where a summon is the resolved attacker or the victim are judged, so an
        // arrow from one player to another is skipped.
        if (!relationships.isSummon(source) && !relationships.isSummon(event.getEntity())) {
            return;
        }
        if (!relationships.canAttack(source, event.getEntity())) {
            event.setCancelled(true);
            // Clearing the target stops a summon mob from pursuing a victim it may not harm, but
            // only when that victim is its current target.
            if (source instanceof Mob mob && event.getEntity().equals(mob.getTarget())) {
                mob.setTarget(null);
            }
        }
    }

    /** Unwraps projectiles to the entity that shot them. */
    private Entity resolveSource(Entity damager) {
        // A projectile whose shooter is not an entity, such as one fired by a dispenser block, is
        // returned unchanged as the source.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    // --- Death / lifecycle -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // The SummonDeathEvent is fired before forget, so its listeners still receive the record.
        // The killer is null unless a player killed the summon.
        summons.recordOf(event.getEntity()).ifPresent(record -> {
            Bukkit.getPluginManager().callEvent(new SummonDeathEvent(
                    record, event.getEntity(), event.getEntity().getKiller()));
            // Summons yield no item drops and no experience.
            event.getDrops().clear();
            event.setDroppedExp(0);
            summons.forget(record.entityId(), record.ownerId());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The disconnect policy runs first. The loop then despawns whatever non-persistent summons
        // are still active for the player.
        mobs.applyPolicy(player, mobs.onDisconnect(), SummonDespawnEvent.Reason.OWNER_DISCONNECT);
        // Despawn the leaving player's non-persistent summons.
        for (SummonRecord record : summons.activeFor(player.getUniqueId())) {
            if (!record.type().isPersistent()) {
                summons.despawn(record);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Restore paused summons shortly after login.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                mobs.restorePaused(player);
            }
        }, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onOwnerDeath(PlayerDeathEvent event) {
        // The policy and reason passed here are what separate death handling from disconnect and
        // world change.
        mobs.applyPolicy(event.getEntity(), mobs.onDeath(), SummonDespawnEvent.Reason.OWNER_DEATH);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        mobs.applyPolicy(event.getPlayer(), mobs.onWorldChange(),
                SummonDespawnEvent.Reason.OWNER_WORLD_CHANGE);
    }

    @Override
    public void stop() {
        // Unregisters only this listener's handlers; other listeners of the plugin stay
        // registered.
        HandlerList.unregisterAll(this);
    }
}
