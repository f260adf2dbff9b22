package com.garvevel.combat.damage;

import com.garvevel.stat.Stat;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The damage families an attack can belong to. Each type carries its display name, the resistance
 * that mitigates it, whether armour reduces it and whether it is elemental.
 */
public enum DamageType {

    PHYSICAL("Physical", null, true, false),
    /**
     * PHYSICAL and TRUE have no resistance stat. Any code reading resistanceStat must handle null.
     */
    MAGIC("Magic", Stat.MAGIC_RESISTANCE, false, false),
    /** Ignores every mitigation. */
    TRUE("True", null, false, false),
    FIRE("Fire", Stat.FIRE_RESISTANCE, false, true),
    ICE("Ice", Stat.ICE_RESISTANCE, false, true),
    LIGHTNING("Lightning", Stat.LIGHTNING_RESISTANCE, false, true),
    POISON("Poison", Stat.POISON_RESISTANCE, false, true),
    HOLY("Holy", Stat.HOLY_RESISTANCE, false, true),
    SHADOW("Shadow", Stat.SHADOW_RESISTANCE, false, true);

    private final String displayName;
    private final Stat resistanceStat;
    private final boolean reducedByArmor;
    private final boolean elemental;

    DamageType(String displayName, Stat resistanceStat, boolean reducedByArmor, boolean elemental) {
        this.displayName = displayName;
        this.resistanceStat = resistanceStat;
        this.reducedByArmor = reducedByArmor;
        this.elemental = elemental;
    }

    public String displayName() {
        return displayName;
    }

    /** The stat that scales mitigation for this type, or {@code null} when nothing does. */
    public Stat resistanceStat() {
        return resistanceStat;
    }

    public boolean isReducedByArmor() {
        return reducedByArmor;
    }

    public boolean isElemental() {
        return elemental;
    }

    public boolean bypassesMitigation() {
        return this == TRUE;
    }

    public String id() {
        // The id is the lower-case constant name, so byId(id()) returns the same constant.
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<DamageType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            // Surrounding whitespace and letter case are ignored. A null or unknown id gives an
            // empty result instead of an exception.
            return Optional.of(DamageType.valueOf(id.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Classifies a vanilla damage cause into one of our types; causes not listed here map to
     * {@link #TRUE}.
     */
    public static DamageType fromCause(EntityDamageEvent.DamageCause cause) {
        // A null cause throws NullPointerException from the switch.
        return switch (cause) {
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE -> FIRE;
            case LIGHTNING -> LIGHTNING;
            case FREEZE -> ICE;
            // The vanilla MAGIC cause maps to POISON, not to the MAGIC type.
            case POISON, MAGIC, WITHER -> POISON;
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, THORNS, FALLING_BLOCK,
                    FLY_INTO_WALL, CONTACT -> PHYSICAL;
            // Explosions count as fire damage.
            case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> FIRE;
            case DRAGON_BREATH, SONIC_BOOM -> MAGIC;
            // Unlisted causes become TRUE, which DamageListener leaves to vanilla for
            // environmental damage.
            default -> TRUE;
        };
    }
}
