package com.garvevel.combat.damage;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.logging.Level;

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
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Connects the {@link DamageEngine} to Bukkit. Vanilla damage is replaced with the engine's own
 * number, the engine's aftermath is applied for entity hits, and i-frames are overridden when the
 * engine asks for it.
 */

public final class DamageListener implements Listener, Service, Reloadable {

    /**
     * Used for event registration, for unregistering through the handler list, and for logging
     * modifiers the server refuses to zero.
     */
    private final Plugin plugin;
    private final ConfigService configs;
    private final ProfileService profiles;
    private final DamageEngine engine;

    /**
     * Both flags default to true and are replaced on every reload.
     */
    private boolean handleEnvironmental = true;
    private boolean scaleMobDamageByAttribute = true;

    public DamageListener(Plugin plugin, ConfigService configs,
                          ProfileService profiles, DamageEngine engine) {
        this.plugin = plugin;
        this.configs = configs;
        this.profiles = profiles;
        this.engine = engine;
    }

    @Override
    public void start() {
        // The flags are read before registering, so the first event already sees the configured
        // values.
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("damage.yml");
        // A missing key keeps the default, so environmental damage is handled unless the config
        // turns it off.
        handleEnvironmental = config.getBoolean("handle-environmental-damage", true);
        scaleMobDamageByAttribute = config.getBoolean("scale-mob-damage-by-attribute", true);
    }

    /** Entity-caused melee / ranged hits. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) {
            return;
        }
        // A context the engine already calculated for this victim is written through as is
        // instead of running the pipeline again.
        DamageContext precomputed = engine.pending();
        // A pending context is only used when its victim is this entity. Otherwise the hit goes
        // through the normal calculation below. The pending context's cancellation flag is not
        // checked on this path.
        if (precomputed != null && precomputed.victim().equals(victim)) {
            writeBack(event, precomputed);
            engine.applyAftermath(precomputed);
            applyInvincibility(victim);
            return;
        }

        Entity attacker = resolveAttacker(event.getDamager());
        double base = baseDamageFor(event, attacker);
        DamageType type = DamageType.fromCause(event.getCause());

        // Every entity hit is labelled "melee", including projectile hits.
        DamageContext context = engine.calculate(attacker, victim, type, base, "melee");
        if (context.isCancelled()) {
            event.setCancelled(true);
            return;
        }

        writeBack(event, context);
        engine.applyAftermath(context);
        applyInvincibility(victim);
    }

    /** Environmental / status damage that never involves another entity as the source. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Bukkit also delivers EntityDamageByEntityEvent to handlers for EntityDamageEvent.
        // Without this check, entity hits would be calculated twice.
        if (!handleEnvironmental || event instanceof EntityDamageByEntityEvent) {
            return; // entity-vs-entity is owned by onEntityDamageByEntity
        }
        if (!(event.getEntity() instanceof LivingEntity victim)) {
            return;
        }
        DamageType type = DamageType.fromCause(event.getCause());
        // TRUE here means fromCause had no mapping for the cause, so the vanilla damage stands
        // untouched.
        if (type == DamageType.TRUE) {
            // Damage we could not classify is left entirely to Bukkit.
            return;
        }
        DamageContext context = engine.calculate(null, victim, type, event.getDamage(),
                event.getCause().name());
        context.showIndicator(false); // no damage indicator for environmental damage
        if (context.isCancelled()) {
            event.setCancelled(true);
            return;
        }
        // Environmental damage gets no aftermath and no invincibility override, unlike entity
        // hits.
        writeBack(event, context);
    }

    /**
     * Writes the engine's verdict into the Bukkit event. Every modifier but BASE is zeroed so
     * vanilla's further reductions are not applied on top of the engine's result.
     */
    private void writeBack(EntityDamageEvent event, DamageContext context) {
        for (EntityDamageEvent.DamageModifier modifier : EntityDamageEvent.DamageModifier.values()) {
            if (modifier == EntityDamageEvent.DamageModifier.BASE) {
                continue;
            }
            try {
                // Setting a modifier the event does not carry throws, so only applicable ones are
                // zeroed.
                if (event.isApplicable(modifier)) {
                    event.setDamage(modifier, 0d);
                }
            } catch (UnsupportedOperationException | IllegalArgumentException exception) {
                // Modifiers the server rejects are left as they are.
                plugin.getLogger().log(Level.FINE,
                        "This server does not support zeroing the " + modifier + " damage modifier",
                        exception);
            }
        }
        // BASE is set after the loop, so the event's total equals the engine's final damage plus
        // any modifiers the server refused to zero.
        event.setDamage(EntityDamageEvent.DamageModifier.BASE, context.finalDamage());
    }

    /** An arrow hits as the entity that fired it, not as the arrow. */
    private Entity resolveAttacker(Entity damager) {
        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            // A shooter that is not an entity leaves the projectile itself as the attacker.
            if (source instanceof Entity shooter) {
                return shooter;
            }
        }
        return damager;
    }

    private double baseDamageFor(EntityDamageByEntityEvent event, Entity attacker) {
        // A player without a loaded profile falls through to the attribute branch, because Player
        // is also a LivingEntity.
        if (attacker instanceof Player player) {
            PlayerProfile profile = profiles.find(player).orElse(null);
            if (profile != null) {
                return profile.stats().get(Stat.ATTACK_DAMAGE);
            }
        }
        if (scaleMobDamageByAttribute && attacker instanceof LivingEntity living) {
            // Mobs use their base attack damage attribute when it is set.
            double attribute = AttributeCompat.base(living, AttributeCompat.attackDamage(), -1d);
            if (attribute > 0) {
                return attribute;
            }
        }
        return event.getDamage();
    }

    private void applyInvincibility(LivingEntity victim) {
        if (!engine.overridesInvincibility()) {
            return;
        }
        victim.setMaximumNoDamageTicks(engine.invincibilityTicks());
        // Only setting the maximum would not change the current window. Setting both makes the new
        // length start from this hit.
        victim.setNoDamageTicks(engine.invincibilityTicks());
    }

    @Override
    public void stop() {
        HandlerList.unregisterAll(this);
    }
}
