/*
 * An immutable template for one custom mob. The stat fields hold formula strings rather than
 * numbers, so one definition can be evaluated against different variable maps through resolve. The
 * remaining fields carry equipment, abilities, display flags and behavior settings as plain
 * values.
 */
package com.garvevel.entity;

import com.garvevel.core.util.ExpressionEvaluator;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A reusable, data-driven entity template.  Formulas are stored as strings so
 * the same definition can be evaluated against different sets of variables.
 */
public record MobDefinition(
        String id,
        String displayName,
        EntityType entityType,
        String levelFormula,
        String healthFormula,
        String damageFormula,
        String armorFormula,
        String movementSpeedFormula,
        String knockbackResistanceFormula,
        Map<EquipmentSlot, String> equipment,
        List<String> abilities,
        double abilityIntervalSeconds,
        List<String> potionEffects,
        boolean baby,
        boolean glowing,
        boolean silent,
        boolean showName,
        BehaviorMode defaultBehavior,
        double followDistance,
        double leashDistance,
        String spawnSound,
        String spawnParticle,
        Material icon,
        boolean enabled
) {
    /**
     * Hands any of the stat formula strings to ExpressionEvaluator together with the fallback. The
     * loader treats a result equal to the fallback as an unreadable formula.
     */
    public double resolve(String formula, Map<String, Double> variables, double fallback) {
        return ExpressionEvaluator.evaluateOrDefault(formula, variables, fallback);
    }

    public boolean hasAbilities() {
        return !abilities.isEmpty();
    }

    public boolean hasEquipment() {
        return !equipment.isEmpty();
    }

    /**
     * Repeats the loader's entity check, and a null entity type gives false instead of throwing.
     */
    public boolean isSpawnable() {
        return entityType != null && entityType.isSpawnable() && entityType.isAlive();
    }
}
