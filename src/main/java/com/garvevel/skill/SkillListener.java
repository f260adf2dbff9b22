package com.garvevel.skill;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Turns player input into skill casts and projectile impacts into skill effects.
 *
 * Skills are bound to hotbar slots; the bound skill is chosen purely from the
 * player's currently held slot.
 *
 * The input trigger is configurable: right-click, left-click,
 * shift-right-click or the swap-hands key.
 */
public final class SkillListener implements Listener, Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final ProfileService profiles;
    private final SkillService skills;
    private final CooldownService cooldowns;

    private Trigger trigger = Trigger.RIGHT_CLICK;
    private boolean requireSneakForSwap = true;

    /** How a player initiates a cast with their bound slot held. */
    private enum Trigger {
        RIGHT_CLICK,
        LEFT_CLICK,
        SNEAK_RIGHT_CLICK,
        SWAP_HANDS;

        /**
         * Config values such as "sneak-right-click" map to SNEAK_RIGHT_CLICK by upper-casing and
         * swapping hyphens for underscores. Null or unknown values become RIGHT_CLICK silently.
         */
        static Trigger byId(String id) {
            if (id == null) {
                return RIGHT_CLICK;
            }
            try {
                return Trigger.valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException exception) {
                return RIGHT_CLICK;
            }
        }
    }

    public SkillListener(Plugin plugin, ConfigService configs, ProfileService profiles,
                         SkillService skills, CooldownService cooldowns) {
        this.plugin = plugin;
        this.configs = configs;
        this.profiles = profiles;
        this.skills = skills;
        this.cooldowns = cooldowns;
    }

    @Override
    public void start() {
        reload();
        // reload() runs before registration, so handlers never see the field defaults.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        // Trigger settings come from skills.yml, not the main config used by CooldownService.
        ConfigFile skillsConfig = configs.get("skills.yml");
        this.trigger = Trigger.byId(skillsConfig.getString("settings.cast-trigger", "right-click"));
        this.requireSneakForSwap = skillsConfig.getBoolean("settings.swap-requires-sneak", true);
    }

    // ------------------------------------------------------------------ casting

    /** Casts on block or open-air clicks, per the configured trigger. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        // Interact fires once per hand. Handling only the main hand keeps one click from casting
        // twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        boolean main = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean attack = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;

        boolean wanted = switch (trigger) {
            case RIGHT_CLICK -> main;
            case LEFT_CLICK -> attack;
            case SNEAK_RIGHT_CLICK -> main && event.getPlayer().isSneaking();
            // The switch must stay exhaustive. A new Trigger constant needs a case here.
            case SWAP_HANDS -> false;   // driven by the swap event instead
        };
        if (!wanted) {
            return;
        }

        Player player = event.getPlayer();
        // The interaction itself is never cancelled here.
        castBound(player, player.getInventory().getHeldItemSlot());
    }

    /** Casts on the swap-hands key, optionally only while sneaking. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (trigger != Trigger.SWAP_HANDS) {
            return;
        }
        Player player = event.getPlayer();
        if (requireSneakForSwap && !player.isSneaking()) {
            return;
        }
        // Cancels only when the held slot has a bound skill, so unbound slots swap items normally.
        if (castBound(player, player.getInventory().getHeldItemSlot())) {
            // The swap would otherwise move the held item to the offhand.
            event.setCancelled(true);
        }
    }

    /**
     * Resolve the skill bound to a hotbar slot and hand off to the service.
     *
     * @return whether a skill was bound and handed off, so the caller can cancel the associated event
     */
    private boolean castBound(Player player, int slot) {
        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null) {
            return false;
        }
        String skillId = profile.boundSkill(slot);
        if (skillId == null) {
            return false;
        }
        // Returns true once handed off, even if the service then refuses the cast.
        skills.cast(player, profile, skillId);
        return true;
    }

    // ---------------------------------------------------------------- projectiles

    /**
     * Resolve a projectile skill on impact, at the hit entity or where the
     * projectile stopped. Cancelled hits are ignored.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        PersistentDataContainer data = projectile.getPersistentDataContainer();

        String skillId = data.get(ProjectileLauncher.skillKey(plugin), PersistentDataType.STRING);
        if (skillId == null) {
            return;   // not one of ours
        }

        Integer level = data.get(ProjectileLauncher.levelKey(plugin), PersistentDataType.INTEGER);
        // A missing or non-positive level cannot drive formulas, so the projectile is discarded.
        if (level == null || level <= 0) {
            projectile.remove();
            return;
        }

        Object shooter = projectile.getShooter();
        if (!(shooter instanceof Player caster) || !caster.isOnline()) {
            // No online player to attribute the impact to, so discard it.
            projectile.remove();
            return;
        }

        // The skill may have been removed or renamed by a reload while the projectile was in
        // flight.
        SkillDefinition definition = skills.byId(skillId).orElse(null);
        PlayerProfile profile = profiles.find(caster).orElse(null);
        if (definition == null || profile == null) {
            projectile.remove();
            return;
        }

        // A direct hit anchors at the entity's location. Otherwise the impact anchors where the
        // projectile stopped.
        Location impact = event.getHitEntity() != null
                ? event.getHitEntity().getLocation()
                : projectile.getLocation();

        Map<String, Double> variables = skills.variablesFor(profile, level);
        // Radius is evaluated with the level stored on the projectile, not the caster's current
        // level. A failed formula gives 0.
        double radius = ExpressionEvaluator.evaluateOrDefault(definition.radiusFormula(), variables, 0.0D);
        LivingEntity directHit = event.getHitEntity() instanceof LivingEntity living ? living : null;
        List<LivingEntity> targets = skills.impactTargets(caster, definition, impact, directHit, radius);

        skills.run(caster, profile, definition, level, impact, targets, variables);
        // Removed after the skill runs so the projectile cannot trigger again or stay in the
        // world.
        projectile.remove();
    }

    // --------------------------------------------------------------------- deaths

    /** Clear all cooldowns on death when configured. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (skills.clearsCooldownsOnDeath()) {
            cooldowns.clearAll(event.getEntity().getUniqueId());
        }
    }

    @Override
    public void stop() {
        // Unregisters every handler on this listener. A later start() registers them again.
        HandlerList.unregisterAll(this);
    }
}
