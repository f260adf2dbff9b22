// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;
import standin.attribute.SimpleAttributeInstance;
import standin.inventory.SimpleEntityEquipment;

/** A living entity: health, attributes, equipment; damage and death fire their events. */
public class LivingImpl extends BaseEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new SimpleEntityEquipment();
    private final List<PotionEffect> effects = new ArrayList<>();
    private double health;
    private boolean dead;
    private Player killer;
    private double lastDamage;
    private int noDamageTicks;
    private int maximumNoDamageTicks = 20;

    protected LivingImpl(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
        health = getMaxHealth();
    }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + " (" + health + ")");
        }
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    @Override public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, SimpleAttributeInstance::new);
    }

    @Override public void damage(double amount) { damage(amount, null); }

    @Override
    public void damage(double amount, Entity source) {
        if (dead || isRemoved() || isInvulnerable()) return;
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        setLastDamageCause(event);
        lastDamage = event.getFinalDamage();
        // noDamageTicks is set here and counted down in tick, but damage never checks it. A second
        // hit within those ticks lands in full, unlike a real living entity, which ignores or
        // reduces it.
        noDamageTicks = maximumNoDamageTicks;
        Entity attacker = source instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter ? shooter : source;
        if (attacker instanceof Player player && player != this) killer = player;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) die();
    }

    /** Fires the death event, drops its drops and removes the entity. */
    protected void die() {
        markDead();
        List<ItemStack> drops = new ArrayList<>();
        // The death event starts with an empty drop list and 0 experience, so only drops that
        // listeners add are dropped. A real entity fills the list from its loot and equipment.
        EntityDeathEvent event = new EntityDeathEvent(this, drops, 0);
        Bukkit.getPluginManager().callEvent(event);
        Location at = getLocation();
        for (ItemStack drop : event.getDrops()) if (drop != null) getWorld().dropItemNaturally(at, drop);
        remove();
    }

    @Override public boolean isDead() { return dead || super.isDead(); }

    protected void markDead() {
        dead = true;
        health = 0;
    }

    /** Brings a dead player back with full health. */
    protected void respawn() {
        dead = false;
        health = getMaxHealth();
    }

    @Override public Player getKiller() { return killer; }

    /**
     * With the default height of 1.8 this puts the eyes 1.53 above the feet. A real player's eyes
     * sit at 1.62.
     */
    @Override
    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.85, 0); }

    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public double getLastDamage() { return lastDamage; }

    @Override public int getNoDamageTicks() { return noDamageTicks; }

    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    @Override public void setMaximumNoDamageTicks(int ticks) { maximumNoDamageTicks = ticks; }

    /**
     * This setting is ignored, as no entity here is ever despawned for distance.
     */
    @Override public void setRemoveWhenFarAway(boolean remove) { }

    /**
     * The effect is only added to a list and always returns true. It changes nothing about the
     * entity, unlike a real server, which applies it.
     */
    @Override public boolean addPotionEffect(PotionEffect effect) { return effects.add(effect); }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        T launched = getWorld().spawn(getEyeLocation(), projectile, p -> {
            p.setShooter(this);
            p.setVelocity(velocity);
        });
        return launched;
    }

    @Override
    public void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
    }
}
