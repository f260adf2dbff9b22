package com.garvevel.pet;

import com.garvevel.entity.BehaviorMode;
import com.garvevel.item.RarityTier;
import com.garvevel.stat.Stat;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * An immutable description of a kind of pet, read from {@code pets.yml}.
 *
 * <p>Bonuses and multipliers are stored as <em>formula strings</em> rather than
 * numbers, so they can scale with level.
 *
 * @param id                      stable id
 * @param displayName             name shown in menus
 * @param description             lore shown in menus
 * @param entityType              the entity this pet is spawned as
 * @param icon                    material shown in the pet menu
 * @param rarity                  tier
 * @param maximumLevel            level cap
 * @param experienceCurve         formula producing the experience needed for a
 *                                level, given {@code level}
 * @param bonuses                 stat bonuses as formula strings, keyed by stat
 * @param multipliers             final multipliers as formula strings, keyed by
 *                                stat
 * @param abilitySkillId          the skill this pet casts, or blank
 * @param abilityIntervalSeconds  how often the ability fires
 * @param followDistance          how far from the owner it waits before
 *                                returning
 * @param teleportDistance        distance beyond which it is brought back
 * @param baby                    whether it spawns at baby size where possible
 * @param evolvesInto             definition id it becomes, or blank
 * @param evolutionLevel          pet level at which it evolves
 * @param behavior                fight style
 * @param attackRange             how far it will engage from its owner
 * @param purchasable             whether it can be sold from a shop
 * @param price                   shop price
 * @param requiredLevel           minimum level to purchase
 * @param shopPermission          permission to purchase, blank for none
 * @param shopSlot                menu slot in the shop, or {@code -1}
 * @param enabled                 disabled definitions are ignored entirely
 */
public record PetDefinition(
        String id,
        String displayName,
        List<String> description,
        EntityType entityType,
        Material icon,
        RarityTier rarity,
        int maximumLevel,
        String experienceCurve,
        Map<Stat, String> bonuses,
        Map<Stat, String> multipliers,
        String abilitySkillId,
        int abilityIntervalSeconds,
        double followDistance,
        double teleportDistance,
        boolean baby,
        String evolvesInto,
        int evolutionLevel,
        String behavior,
        double attackRange,
        boolean purchasable,
        double price,
        int requiredLevel,
        String shopPermission,
        int shopSlot,
        boolean enabled) {

    /** Whether this pet casts a skill. */
    public boolean hasAbility() {
        // A blank or null skill id means no ability.
        return abilitySkillId != null && !abilitySkillId.isBlank();
    }

    /** Whether this pet evolves into another definition. */
    public boolean canEvolve() {
        return evolvesInto != null && !evolvesInto.isBlank();
    }

    /** Whether this pet has reached its evolution level. */
    public boolean evolvesAt(int level) {
        // Reaching the level is not enough. Without an evolves-into target this is always false.
        return canEvolve() && level >= evolutionLevel;
    }

    /** Whether the shop may sell this pet. */
    public boolean isForSale() {
        // A price of 0 keeps a pet out of the shop even when marked purchasable.
        return purchasable && price > 0;
    }

    /** The behaviour, defaulting to defensive. */
    public BehaviorMode behaviorMode() {
        // An unknown or missing behaviour id resolves to DEFENSIVE rather than failing.
        return BehaviorMode.byId(behavior).orElse(BehaviorMode.DEFENSIVE);
    }

    /** Whether this pet fights at all. */
    public boolean fights() {
        // Any mode except PASSIVE counts as fighting.
        return behaviorMode() != BehaviorMode.PASSIVE;
    }

    /** Whether purchase is gated behind a permission. */
    public boolean requiresPermission() {
        // A blank or null permission means anyone may buy.
        return shopPermission != null && !shopPermission.isBlank();
    }
}
