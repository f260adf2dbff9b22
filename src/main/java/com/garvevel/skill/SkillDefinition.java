package com.garvevel.skill;

import com.garvevel.resource.ResourceType;
import com.garvevel.stat.Stat;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * A fully-parsed skill as authored in {@code skills.yml}.
 *
 * Definitions are immutable. Everything a pack wants to say about a skill is
 * data: its costs, its cooldown, how big, how far and how it scales, the stats
 * it grants, and the ordered list of effects to run on cast.
 *
 * All numeric knobs are kept as formula <em>strings</em> and evaluated against
 * the skill level and the caster's stats.
 */
public record SkillDefinition(
        String id,
        String displayName,
        List<String> description,
        Material icon,
        int modelData,
        SkillType type,
        TargetMode targetMode,
        /** Tree this skill belongs to, e.g. {@code "arcane"}, or {@code "general"}. */
        String treeId,
        /** Classes allowed to learn this; empty means every class may. */
        Set<String> allowedClasses,
        int maxLevel,
        /** Player level required before this skill can be learned at all. */
        int requiredPlayerLevel,
        /** Skill ids that must already be learned. */
        List<String> prerequisites,
        /** Skill points spent per level upgrade. */
        int skillPointCost,
        /** Permission node that unlocks the skill; blank means none is required. */
        String permission,
        /** Cooldown in seconds, as a formula. */
        String cooldownFormula,
        /** Resource costs per cast, keyed by resource type, as formulas. */
        Map<ResourceType, String> costFormulas,
        /** Targeting range in blocks, as a formula. */
        String rangeFormula,
        /** Area-of-effect radius in blocks, as a formula. */
        String radiusFormula,
        /** Cone angle in degrees, as a formula, for {@link TargetMode#CONE}. */
        String coneAngleFormula,
        /** Whether the skill can hit friendly targets. */
        boolean friendlyFire,
        /** Projectile entity type name for {@link TargetMode#PROJECTILE}. */
        String projectileEntity,
        /** Projectile speed as a formula, for {@link TargetMode#PROJECTILE}. */
        String projectileSpeedFormula,
        /** Ordered list of effects to execute on cast. */
        List<SkillEffect> effects,
        /** Permanent stat bonuses passively granted while learned. */
        Map<Stat, String> passiveBonuses,
        /** Permanent stat multipliers passively applied while learned. */
        Map<Stat, String> passiveMultipliers,
        /** Slot in the skill menu, or {@code -1} for automatic placement. */
        int menuSlot,
        boolean enabled
) {

    /** Whether the skill is cast on demand. */
    public boolean isActive() {
        return type.isActive();
    }

    /** Whether the skill is a passive. */
    public boolean isPassive() {
        return type == SkillType.PASSIVE;
    }

    public boolean requiresPermission() {
        // A null or blank permission means no check. The loader stores an empty string when the
        // key is absent.
        return permission != null && !permission.isBlank();
    }

    /** Whether the given class id may learn this skill. */
    public boolean isAvailableTo(String classId) {
        // An empty set means no class restriction.
        if (allowedClasses.isEmpty()) {
            return true;
        }
        // Allowed classes are stored lowercase by the loader, so the incoming id is lowercased to
        // match. A null class id never matches a restricted skill.
        return classId != null && allowedClasses.contains(classId.toLowerCase(Locale.ROOT));
    }

    /** Skill points the next rank costs; currently the same for every rank. */
    public int costForNextLevel(int currentLevel) {
        // The currentLevel argument is not used. Every upgrade costs skillPointCost, which the
        // loader floors at 0, so free upgrades are possible.
        return skillPointCost;
    }

    public boolean hasPrerequisites() {
        // Prerequisite ids are lowercase, matching the lowercased skill ids.
        return !prerequisites.isEmpty();
    }
}
