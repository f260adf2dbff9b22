package com.garvevel.core.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

/**
 * Resolves {@link Attribute} instances through the Bukkit attribute registry.
 *
 * <p>Lookups go by namespaced key, first with the plain name
 * ({@code minecraft:max_health}) and then with the legacy {@code generic.}
 * prefix. Results are cached. A failed lookup returns {@code null} rather than
 * throwing.</p>
 */
public final class AttributeCompat {

    /**
     * Keyed by the lower-cased name. computeIfAbsent records nothing when the lookup yields null,
     * so an unknown attribute is looked up again on every call and keeps returning null.
     */
    private static final Map<String, Attribute> RESOLVED = new ConcurrentHashMap<>();

    private AttributeCompat() {
    }

    /** Resolves an attribute by its modern name, tolerating the legacy {@code generic.} prefix. */
    public static Attribute resolve(String modernName) {
        // Locale.ROOT keeps lower-casing independent of the server locale, so "MAX_HEALTH" and
        // "max_health" share one entry.
        return RESOLVED.computeIfAbsent(modernName.toLowerCase(Locale.ROOT), name -> {
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
            if (attribute != null) {
                return attribute;
            }
            // Second try with the generic. prefix, e.g. "max_health" becomes
            // minecraft:generic.max_health.
            return Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + name));
        });
    }

    /** Convenience accessors for the attributes the core engine touches. */
    public static Attribute maxHealth() {
        return resolve("max_health");
    }

    public static Attribute movementSpeed() {
        return resolve("movement_speed");
    }

    public static Attribute attackSpeed() {
        return resolve("attack_speed");
    }

    public static Attribute attackDamage() {
        return resolve("attack_damage");
    }

    public static Attribute knockbackResistance() {
        return resolve("knockback_resistance");
    }

    /**
     * Sets a base value on the entity's attribute when present.
     *
     * @return {@code true} when the attribute existed and the value was applied
     */
    public static boolean setBase(LivingEntity entity, Attribute attribute, double value) {
        if (attribute == null) {
            return false;
        }
        // An entity without this attribute yields false and nothing is written.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        instance.setBaseValue(value);
        return true;
    }

    /**
     * Applies a base value and returns the attribute's base value as read back after the write,
     * which may differ from the requested value.
     *
     * @param fallback value returned when the attribute does not exist on the entity
     */
    public static double setBaseAndRead(LivingEntity entity, Attribute attribute, double value,
                                        double fallback) {
        if (attribute == null) {
            return fallback;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return fallback;
        }
        // The value is read back, not echoed, so the result is whatever the instance holds after
        // the write.
        instance.setBaseValue(value);
        return instance.getBaseValue();
    }

    /** Reads a base value or the supplied fallback when the attribute does not exist. */
    public static double base(LivingEntity entity, Attribute attribute, double fallback) {
        if (attribute == null) {
            return fallback;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? fallback : instance.getBaseValue();
    }
}
