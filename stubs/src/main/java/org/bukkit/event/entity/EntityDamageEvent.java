// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * An entity takes damage. The damage is split into modifiers: BASE and whatever reductions the server
 * applied; the final damage is their sum.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this(damagee, cause, Map.of(DamageModifier.BASE, damage));
    }

    /** With explicit modifiers; BASE must be among them. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        super(damagee);
        if (!modifiers.containsKey(DamageModifier.BASE)) throw new IllegalArgumentException("BASE modifier missing");
        this.cause = cause;
        this.modifiers.putAll(modifiers);
    }

    public DamageCause getCause() {
        return cause;
    }

    /** The BASE damage. */
    public double getDamage() {
        return getDamage(DamageModifier.BASE);
    }

    public double getDamage(DamageModifier modifier) {
        return modifiers.getOrDefault(modifier, 0.0);
    }

    /** Sets a modifier the event carries; others throw {@link UnsupportedOperationException}. */
    public void setDamage(DamageModifier modifier, double damage) {
        if (!modifiers.containsKey(modifier)) {
            throw new UnsupportedOperationException(modifier + " is not applicable to " + entity);
        }
        modifiers.put(modifier, damage);
    }

    public boolean isApplicable(DamageModifier modifier) {
        return modifiers.containsKey(modifier);
    }

    public double getFinalDamage() {
        return modifiers.values().stream().mapToDouble(Double::doubleValue).sum();
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** The parts the damage is made of. */
    public enum DamageModifier {
        BASE, BLOCKING, ARMOR, RESISTANCE, MAGIC, ABSORPTION
    }

    /** Why the entity was damaged. */
    public enum DamageCause {
        KILL, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FALL, FIRE,
        FIRE_TICK, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING,
        POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL,
        HOT_FLOOR, CAMPFIRE, FREEZE, SONIC_BOOM
    }
}
