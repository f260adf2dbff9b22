/*
 * Lists the item categories, pairing each with a display name, an optional vanilla EquipmentSlot
 * and flags for stat contribution, sockets and upgrades. The grouping checks for accessory, armor
 * and consumable test the constant itself rather than those flags. id and byId convert between
 * constants and the lower-case ids used in configuration.
 */
package com.garvevel.item;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.inventory.EquipmentSlot;

/**
 * Where an item may be worn or used, and which vanilla equipment slot, if any, it occupies.
 */
public enum ItemCategory {

    /**
     * Constructor order is display name, slot, contributesStats, socketable, upgradable.
     */
    WEAPON("Weapon", EquipmentSlot.HAND, true, true, true),
    OFFHAND("Off-hand", EquipmentSlot.OFF_HAND, true, true, true),
    HELMET("Helmet", EquipmentSlot.HEAD, true, true, true),
    CHESTPLATE("Chestplate", EquipmentSlot.CHEST, true, true, true),
    LEGGINGS("Leggings", EquipmentSlot.LEGS, true, true, true),
    BOOTS("Boots", EquipmentSlot.FEET, true, true, true),
    /**
     * These three have no vanilla slot and are the only ones isAccessory accepts; ARTIFACT alone
     * among them is not socketable.
     */
    ACCESSORY("Accessory", null, true, true, true),
    RELIC("Relic", null, true, true, true),
    ARTIFACT("Artifact", null, true, false, true),
    /**
     * From here on nothing contributes stats, so definitions in these categories are not equipment
     * and default to a non-rollable rarity.
     */
    RUNE("Rune", null, false, false, false),
    SCROLL("Scroll", null, false, false, false),
    SKILL_BOOK("Skill Book", null, false, false, false),
    POTION("Potion", null, false, false, false),
    CONSUMABLE("Consumable", null, false, false, false),
    MATERIAL("Material", null, false, false, false);

    private final String displayName;
    private final EquipmentSlot slot;
    private final boolean contributesStats;
    private final boolean socketable;
    private final boolean upgradable;

    ItemCategory(
            String displayName,
            EquipmentSlot slot,
            boolean contributesStats,
            boolean socketable,
            boolean upgradable
    ) {
        this.displayName = displayName;
        this.slot = slot;
        this.contributesStats = contributesStats;
        this.socketable = socketable;
        this.upgradable = upgradable;
    }

    public String displayName() {
        return displayName;
    }

    /** The vanilla slot a category is worn in, or {@code null} when it has none. */
    public EquipmentSlot equipmentSlot() {
        return slot;
    }

    public boolean contributesStats() {
        return contributesStats;
    }

    public boolean isSocketable() {
        return socketable;
    }

    public boolean isUpgradable() {
        return upgradable;
    }

    public boolean isAccessory() {
        return this == ACCESSORY || this == RELIC || this == ARTIFACT;
    }

    public boolean isArmor() {
        return this == HELMET || this == CHESTPLATE || this == LEGGINGS || this == BOOTS;
    }

    public boolean isConsumable() {
        return this == POTION || this == CONSUMABLE || this == SCROLL || this == SKILL_BOOK;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a configuration value, tolerating case and hyphens. */
    public static Optional<ItemCategory> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        try {
            // For example " skill-book " becomes "SKILL_BOOK", and the "skill_book" produced by id
            // parses back the same way.
            return Optional.of(valueOf(id.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
