package com.garvevel.stat;

import java.util.Locale;
import java.util.Optional;

/**
 * Every statistic a profile carries.
 *
 * <p>The {@link #id()} is the lower-case constant name. It keys stats.yml, expression variables
 * and item data, so it never contains {@code =} or {@code ,}.
 */
public enum Stat {

    STRENGTH("Strength", 0, Display.FLAT, true),
    INTELLIGENCE("Intelligence", 0, Display.FLAT, true),
    MAX_HEALTH("Max Health", 20, Display.FLAT, false),
    MAX_MANA("Max Mana", 100, Display.FLAT, false),
    MAX_STAMINA("Max Stamina", 100, Display.FLAT, false),
    MAX_ENERGY("Max Energy", 100, Display.FLAT, false),
    HEALTH_REGEN("Health Regeneration", 0.5, Display.DECIMAL, false),
    MANA_REGEN("Mana Regeneration", 2, Display.DECIMAL, false),
    STAMINA_REGEN("Stamina Regeneration", 5, Display.DECIMAL, false),
    ENERGY_REGEN("Energy Regeneration", 5, Display.DECIMAL, false),
    ATTACK_DAMAGE("Attack Damage", 1, Display.FLAT, false),
    DEFENSE("Defense", 0, Display.FLAT, false),
    ARMOR("Armor", 0, Display.FLAT, false),
    ARMOR_PENETRATION("Armor Penetration", 0, Display.PERCENT, false),
    CRITICAL_CHANCE("Critical Chance", 0.05, Display.PERCENT, false),
    CRITICAL_DAMAGE("Critical Damage", 0.5, Display.PERCENT, false),
    DAMAGE_REDUCTION("Damage Reduction", 0, Display.PERCENT, false),
    TRUE_DAMAGE("True Damage", 0, Display.FLAT, false),
    LIFE_STEAL("Life Steal", 0, Display.PERCENT, false),
    THORNS("Thorns", 0, Display.PERCENT, false),
    MAGIC_RESISTANCE("Magic Resistance", 0, Display.PERCENT, false),
    FIRE_RESISTANCE("Fire Resistance", 0, Display.PERCENT, false),
    ICE_RESISTANCE("Ice Resistance", 0, Display.PERCENT, false),
    LIGHTNING_RESISTANCE("Lightning Resistance", 0, Display.PERCENT, false),
    POISON_RESISTANCE("Poison Resistance", 0, Display.PERCENT, false),
    HOLY_RESISTANCE("Holy Resistance", 0, Display.PERCENT, false),
    SHADOW_RESISTANCE("Shadow Resistance", 0, Display.PERCENT, false),
    COOLDOWN_REDUCTION("Cooldown Reduction", 0, Display.PERCENT, false),
    LUCK("Luck", 0, Display.FLAT, false);

    /** How a value is shown: whole numbers, fractions as percentages, or two decimals. */
    public enum Display { FLAT, PERCENT, DECIMAL }

    private static final Stat[] PRIMARIES = {STRENGTH, INTELLIGENCE};

    private final String id;
    private final String defaultName;
    private final double defaultValue;
    private final Display display;
    private final boolean primary;

    Stat(String defaultName, double defaultValue, Display display, boolean primary) {
        this.id = name().toLowerCase(Locale.ROOT);
        this.defaultName = defaultName;
        this.defaultValue = defaultValue;
        this.display = display;
        this.primary = primary;
    }

    public String id() {
        return id;
    }

    /** The name shown when stats.yml gives none. */
    public String defaultName() {
        return defaultName;
    }

    /** The base value used when stats.yml gives none. */
    public double defaultValue() {
        return defaultValue;
    }

    public Display display() {
        return display;
    }

    /** Whether attribute points can be allocated to this stat. */
    public boolean isPrimary() {
        return primary;
    }

    /** The stats attribute points can be allocated to. */
    public static Stat[] primaries() {
        return PRIMARIES.clone();
    }

    /** Looks a stat up by id: trimmed, case-insensitive, with {@code -} read as {@code _}. */
    public static Optional<Stat> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String key = id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (Stat stat : values()) {
            if (stat.id.equals(key)) {
                return Optional.of(stat);
            }
        }
        return Optional.empty();
    }
}
