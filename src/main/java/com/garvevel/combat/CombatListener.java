package com.garvevel.combat;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.Service;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.relationship.RelationshipManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * PvP rules and kill experience.
 *
 * <p>A hit on a player by another player (or their projectile or summon) is refused in safe
 * zones and between friends; a hit that lands tags both players. A mob killed by a player awards
 * experience with source {@code "kill"}.
 */
public final class CombatListener implements Listener, Service {

    /** Experience source of mob kills, which party, guild and pet sharing listen for. */
    public static final String KILL_SOURCE = "kill";

    private final Plugin plugin;
    private final ConfigService configs;
    private final ProfileService profiles;
    private final CombatTagService tags;
    private final SafeZoneService safeZones;
    private final LevelService levels;
    private final MessageService messages;
    private final NamespacedKey bossKey;
    private RelationshipManager relationships;

    public CombatListener(Plugin plugin, ConfigService configs, ProfileService profiles, CombatTagService tags,
                          SafeZoneService safeZones, LevelService levels, MessageService messages) {
        this.plugin = plugin;
        this.configs = configs;
        this.profiles = profiles;
        this.tags = tags;
        this.safeZones = safeZones;
        this.levels = levels;
        this.messages = messages;
        this.bossKey = new NamespacedKey(plugin, "boss_id");
    }

    /** Handed in after construction, because the relationship manager is built later. */
    public void relationships(RelationshipManager relationships) {
        this.relationships = relationships;
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Refuses PvP at LOWEST, so the damage pipeline never sees a blocked hit.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        Entity attacker = sourceOf(event.getDamager());
        Player attackerPlayer = attackingPlayer(attacker);
        if (!(event.getEntity() instanceof Player victim) || attackerPlayer == null || attackerPlayer.equals(victim)) {
            return;
        }
        if (safeZones.isSafe(victim.getLocation()) || safeZones.isSafe(attacker.getLocation())) {
            event.setCancelled(true);
            notify(attacker, "combat.safe-zone");
            return;
        }
        if (relationships != null && !relationships.canAttack(attacker, victim)) {
            event.setCancelled(true);
            notify(attacker, "combat.pvp-denied");
        }
    }

    /** Tags both players once a PvP hit has landed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPvpHit(EntityDamageByEntityEvent event) {
        Entity attacker = sourceOf(event.getDamager());
        Player attackerPlayer = attackingPlayer(attacker);
        if (!(event.getEntity() instanceof Player victim) || attackerPlayer == null || attackerPlayer.equals(victim)) {
            return;
        }
        tags.tag(victim, attackerPlayer);
        tags.tag(attackerPlayer, victim);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        tags.clear(event.getEntity().getUniqueId());
    }

    /** Awards kill experience for mobs slain by a player; summons and bosses give none here. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onKill(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = entity.getKiller();
        if (killer == null || entity instanceof Player) {
            return;
        }
        if (relationships != null && relationships.isSummon(entity)) {
            return;
        }
        // Bosses award their own experience on defeat.
        if (entity.getPersistentDataContainer().has(bossKey, PersistentDataType.STRING)) {
            return;
        }
        profiles.find(killer).ifPresent(profile -> levels.award(profile, experienceFor(entity), KILL_SOURCE));
    }

    private double experienceFor(Entity entity) {
        ConfigFile main = configs.main();
        double fallback = main.getDouble("progression.experience-sources.default-mob-experience", 10.0);
        return main.getDouble("progression.experience-sources.per-entity." + entity.getType().name(), fallback);
    }

    /** A projectile counts as its shooter's hit. */
    private Entity sourceOf(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    /** The player behind the attacker: the player, or the owner of their summon; else null. */
    private Player attackingPlayer(Entity attacker) {
        if (attacker instanceof Player player) {
            return player;
        }
        UUID owner = relationships == null ? null : relationships.ownerOf(attacker);
        return owner == null ? null : Bukkit.getPlayer(owner);
    }

    private void notify(Entity attacker, String key) {
        if (attacker instanceof Player player) {
            messages.send(player, key);
        }
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
