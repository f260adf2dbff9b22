package com.garvevel.pet;

import com.garvevel.api.event.ExperienceGainEvent;
import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.core.service.Service;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Loads collections, shares kill experience with pets, and keeps pets and
 * their owners from fighting each other.
 */
public final class PetListener implements Listener, Service {

    /** The only {@link ExperienceGainEvent} source the kill share responds to. */
    private static final String CREDITED_SOURCE = "kill";

    private final Plugin plugin;
    private final PetService pets;

    public PetListener(Plugin plugin, PetService pets) {
        this.plugin = plugin;
        this.pets = pets;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // -------------------------------------------------------------------------
    // Collections
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onProfileLoaded(ProfileLoadedEvent event) {
        // Runs at MONITOR, after other listeners have handled the loaded profile.
        pets.loadCollection(event.profile().uniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        pets.unloadCollection(event.getPlayer().getUniqueId());
    }

    // -------------------------------------------------------------------------
    // Experience
    // -------------------------------------------------------------------------

    /**
     * Shares experience the owner gained from kills with their pets.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExperienceGain(ExperienceGainEvent event) {
        // Only "kill" experience is shared. MONITOR with ignoreCancelled sees the final amount of
        // uncancelled gains.
        if (!CREDITED_SOURCE.equals(event.source()) || !pets.isEnabled()) {
            return;
        }
        // The profile may belong to a player who is no longer online; nothing is awarded then.
        Player player = Bukkit.getPlayer(event.profile().uniqueId());
        if (player != null && player.isOnline()) {
            pets.award(player, event.amount());
        }
    }

    /**
     * Credits the owner's pets for a kill made by a pet, directly or with a
     * projectile it shot, when no player is recorded as the killer.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!pets.isEnabled()) {
            return;
        }
        // Kills with a player killer are credited through ExperienceGainEvent above.
        if (event.getEntity().getKiller() != null) {
            return;
        }

        EntityDamageEvent cause = event.getEntity().getLastDamageCause();
        // A null or non-entity last damage cause fails this test and ends handling.
        if (!(cause instanceof EntityDamageByEntityEvent byEntity)) {
            return;
        }
        Entity damager = byEntity.getDamager();
        // Projectiles are credited to the entity that shot them. Projectiles without an entity
        // shooter stay as the damager and are not a pet.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }

        // Only entities carrying the pet owner tag have an owner; anything else returns here.
        UUID owner = ownerOf(damager);
        if (owner == null) {
            return;
        }
        Player player = Bukkit.getPlayer(owner);
        if (player != null && player.isOnline()) {
            pets.awardForOwnKill(player, pets.killExperienceFor(event.getEntity().getType()));
        }
    }

    // -------------------------------------------------------------------------
    // Combat safety
    // -------------------------------------------------------------------------

    /**
     * Tells the pet service when a player is struck, so their pets can react.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOwnerDamaged(EntityDamageByEntityEvent event) {
        // At MONITOR this sees only hits left uncancelled. Hits cancelled by onDamage at HIGH
        // never reach it.
        if (pets.isEnabled() && event.getEntity() instanceof Player player) {
            pets.ownerDamaged(player.getUniqueId());
        }
    }

    /**
     * Cancels damage between a pet and its owner, and between pets of the same
     * owner.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // A projectile strikes for the entity that shot it.
        Entity damager = event.getDamager();
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        // A pet struck by its owner or by another of the owner's pets.
        UUID victimOwner = ownerOf(event.getEntity());
        // Both directions are checked: first the pet as victim, then the pet as attacker.
        if (victimOwner != null && isOwnerOrOwned(damager, victimOwner)) {
            event.setCancelled(true);
            return;
        }

        // A pet striking its owner or another of the owner's pets.
        UUID damagerOwner = ownerOf(damager);
        if (damagerOwner != null && isOwnerOrOwned(event.getEntity(), damagerOwner)) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops a pet from targeting its owner.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        UUID owner = ownerOf(event.getEntity());
        if (owner == null) {
            return;
        }

        Entity target = event.getTarget();
        // The target is null when the entity drops its target.
        if (target != null && target.getUniqueId().equals(owner)) {
            event.setCancelled(true);
        }
    }

    /** The owner recorded on {@code entity}, or {@code null} if it is not a pet. */
    private UUID ownerOf(Entity entity) {
        // Only living entities are treated as pets. A missing tag or a malformed UUID yields null
        // rather than an exception.
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        String raw = living.getPersistentDataContainer().get(pets.ownerKey(), PersistentDataType.STRING);
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private boolean isOwnerOrOwned(Entity entity, UUID ownerId) {
        // True for the owner player, whose UUID is the recorded owner id, or for another pet with
        // the same owner.
        if (entity.getUniqueId().equals(ownerId)) {
            return true;
        }
        UUID other = ownerOf(entity);
        return other != null && other.equals(ownerId);
    }

    @Override
    public void stop() {
        // Removes every handler this listener registered in start().
        HandlerList.unregisterAll(this);
    }
}
