package com.garvevel.classes;

import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.resource.ResourceType;
import com.garvevel.stat.Stat;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * One class as authored in {@code classes.yml}.
 *
 * <p>Bonuses and multipliers are expressions evaluated against the
 * supplied variables; an expression that fails to evaluate yields 0.
 *
 * @param requiredLevel   minimum level to take the class
 * @param changeCost      cost to switch to this class (Vault)
 * @param primaryResource the class's signature resource
 * @param skillTreeId     id of the skill tree this class owns
 * @param statBonuses     stat -> flat-add expression
 * @param statMultipliers stat -> multiply-total expression
 * @param equipment       the class's equipment profile
 * @param starterKit      items granted when the class is first unlocked
 * @param menuSlot        GUI slot; negative values are sorted last
 */
  public record RPGClass(String id,
                       String displayName,
                       List<String> description,
                       Material icon,
                       int modelData,
                       int requiredLevel,
                       String permission,
                       double changeCost,
                       ResourceType primaryResource,
                       String skillTreeId,
                       List<String> playstyle,
                       Map<Stat, String> statBonuses,
                       Map<Stat, String> statMultipliers,
                       EquipmentProfile equipment,
                       List<StarterItem> starterKit,
                       int menuSlot,
                       boolean enabled) {
    /**
     * Returns 0 both when the stat has no bonus formula and when evaluation fails.
     */
    public double bonus(Stat stat, Map<String, Double> variables) {
      String formula = statBonuses.get(stat);
      return formula == null ? 0.0 : ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
    }

    /**
     * Returns 0, not 1, for a missing or failing formula; callers treat 0 as "no modifier".
     */
    public double multiplier(Stat stat, Map<String, Double> variables) {
      String formula = statMultipliers.get(stat);
      return formula == null ? 0.0 : ExpressionEvaluator.evaluateOrDefault(formula, variables, 0.0);
    }

    /** True when switching to this class costs nothing. */
    public boolean isFree() {
      // Negative costs count as free as well.
      return changeCost <= 0.0;
    }

    public boolean requiresPermission() {
      // A null or blank permission means no permission is required.
      return permission != null && !permission.isBlank();
    }

    /**
     * The static (level + permission) part of eligibility — usable for
     * GUIs and hints that cannot supply stat variables.
     */
    public boolean isUnlockedFor(int level, Predicate<String> permissionCheck) {
      // Ignores the enabled flag, cost and change rules; check() in ClassService covers those.
      if (level < requiredLevel) {
        return false;
      }
      return !requiresPermission() || permissionCheck.test(permission);
    }
  }
