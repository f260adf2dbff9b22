/*
 * Turns one named section of pet config into a PetDefinition, returning null with a warning when
 * the section is missing or its entity type is unknown or cannot be spawned alive. Every other
 * field falls back to a default or is raised to a floor rather than rejected. Unknown stat keys
 * under bonuses and multipliers are dropped one by one with a warning. After all entries are
 * loaded, validate checks the whole set for evolves-into ids that name no loaded pet.
 */
package com.garvevel.pet;

import com.garvevel.item.RarityTier;
import com.garvevel.stat.Stat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/**
 * Converts {@code pets.yml} sections into {@link PetDefinition} values.
 *
 * <p>Bad entries are skipped with a warning rather than aborting the load — a
 * typo in one pet must not take the other pets with it.
 */
public final class PetDefinitionLoader {

    private final Logger logger;

    public PetDefinitionLoader(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads one definition, or returns {@code null} if the entry is unusable.
     */
    public PetDefinition load(String id, ConfigurationSection section) {
        if (section == null) {
            logger.warning("pets.yml entry '" + id + "' is empty and was skipped.");
            return null;
        }
        // Ids are lowercased here and evolves-into is lowercased too, so the lookup in validate
        // matches regardless of case in config.
        String petId = id.toLowerCase(Locale.ROOT);

        EntityType entityType;
        try {
            // Trimming and uppercasing lets " zombie" match ZOMBIE; an unmatched name makes
            // valueOf throw IllegalArgumentException, caught below.
            entityType = EntityType.valueOf(section.getString("entity", "WOLF").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Pet '" + petId + "' names an unknown entity and was skipped.");
            return null;
        }
        // Both checks must pass, so a type that is spawnable but not alive is still skipped.
        if (!entityType.isSpawnable() || !entityType.isAlive()) {
            logger.warning("Pet '" + petId + "' names an entity that cannot be spawned alive.");
            return null;
        }

        // matchMaterial returns null for an unknown name, so a bad icon falls back to BONE instead
        // of skipping the pet.
        Material icon = Material.matchMaterial(section.getString("icon", "BONE"));
        if (icon == null) {
            icon = Material.BONE;
        }

        // Numbers below their floors are raised, not rejected: a follow-distance of 1.0 becomes
        // 2.0, a teleport-distance of 5 becomes 8, an ability interval of 1 becomes 3. shop.slot
        // is left unclamped so -1 keeps meaning no slot.
        return new PetDefinition(
                petId,
                section.getString("display-name", petId),
                section.getStringList("description"),
                entityType,
                icon,
                RarityTier.byId(section.getString("rarity", "common")).orElse(RarityTier.COMMON),
                Math.max(1, section.getInt("maximum-level", 50)),
                section.getString("experience-curve", "200 * level"),
                readStats(petId, section.getConfigurationSection("bonuses")),
                readStats(petId, section.getConfigurationSection("multipliers")),
                section.getString("ability", "").toLowerCase(Locale.ROOT),
                Math.max(3, section.getInt("ability-interval-seconds", 12)),
                Math.max(2.0, section.getDouble("follow-distance", 4.0)),
                Math.max(8.0, section.getDouble("teleport-distance", 20.0)),
                section.getBoolean("baby", false),
                section.getString("evolves-into", "").toLowerCase(Locale.ROOT),
                Math.max(1, section.getInt("evolution-level", 25)),
                section.getString("behavior", "defensive"),
                Math.max(2.0, section.getDouble("attack-range", 12.0)),
                section.getBoolean("shop.purchasable", false),
                Math.max(0.0, section.getDouble("shop.price", 0.0)),
                Math.max(1, section.getInt("shop.required-level", 1)),
                section.getString("shop.permission", ""),
                section.getInt("shop.slot", -1),
                section.getBoolean("enabled", true));
    }

    /**
     * Reads a stat-to-formula map, ignoring and reporting unknown stats.
     */
    private Map<Stat, String> readStats(String petId, ConfigurationSection section) {
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order kept here does not survive.
        Map<Stat, String> stats = new LinkedHashMap<>();
        if (section == null) {
            return Map.copyOf(stats);
        }
        for (String key : section.getKeys(false)) {
            Stat.byId(key).ifPresentOrElse(
                    stat -> stats.put(stat, section.getString(key, "0")),
                    () -> logger.warning("Pet '" + petId + "' names unknown stat '" + key + "'."));
        }
        return Map.copyOf(stats);
    }

    /**
     * Warns on a dangling {@code evolves-into} reference.
     */
    public void validate(Map<String, PetDefinition> registry) {
        for (PetDefinition definition : registry.values()) {
            // This only warns; the definition stays loaded and evolvesAt can still report true for
            // it.
            if (definition.canEvolve() && !registry.containsKey(definition.evolvesInto())) {
                logger.warning("Pet '" + definition.id() + "' evolves into unknown pet '"
                        + definition.evolvesInto() + "'; it will never evolve.");
            }
        }
    }

    /** Warns on dangling {@code evolves-into} references among {@code definitions}. */
    public void validate(List<PetDefinition> definitions) {
        Map<String, PetDefinition> registry = new LinkedHashMap<>();
        // With duplicate ids the later definition replaces the earlier one, so only the last is
        // checked.
        definitions.forEach(definition -> registry.put(definition.id(), definition));
        validate(registry);
    }
}
