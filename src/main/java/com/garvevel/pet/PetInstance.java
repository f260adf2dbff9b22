package com.garvevel.pet;

import java.util.UUID;

/**
 * One owned pet.
 *
 * <p>Holds which species it is and its own progress; everything else about it
 * comes from the {@link PetDefinition}.
 */
public final class PetInstance {

    private final UUID ownerId;
    private final String definitionId;
    private final long obtainedAt;

    private String nickname;
    private int level;
    private double experience;
    private boolean active;

    /** The spawned entity, when this pet is out. Plain data, not an entity reference. */
    private UUID entityId;

    public PetInstance(UUID ownerId, String definitionId, int level, double experience) {
        this.ownerId = ownerId;
        this.definitionId = definitionId;
        // Level is kept at least 1 and experience at least 0, both here and in the setters.
        this.level = Math.max(1, level);
        this.experience = Math.max(0, experience);
        // Always the construction time; this constructor cannot take a stored value.
        this.obtainedAt = System.currentTimeMillis();
        this.nickname = "";
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String definitionId() {
        return definitionId;
    }

    public long obtainedAt() {
        return obtainedAt;
    }

    public String nickname() {
        return nickname;
    }

    public void nickname(String nickname) {
        // Keeps nickname non-null, so hasNickname() needs no null check.
        this.nickname = nickname == null ? "" : nickname;
    }

    /** Whether the owner has given this pet a nickname. */
    public boolean hasNickname() {
        return !nickname.isBlank();
    }

    public int level() {
        return level;
    }

    public void level(int level) {
        this.level = Math.max(1, level);
    }

    public double experience() {
        return experience;
    }

    public void experience(double experience) {
        this.experience = Math.max(0, experience);
    }

    /** Adds {@code amount} experience when it is positive; levels are not changed here. */
    public void addExperience(double amount) {
        // Zero or negative amounts are ignored.
        if (amount > 0) {
            experience += amount;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void active(boolean active) {
        this.active = active;
        // Deactivating clears the spawned entity id, so an inactive pet never keeps one.
        if (!active) {
            entityId = null;
        }
    }

    public UUID entityId() {
        return entityId;
    }

    public void entityId(UUID entityId) {
        this.entityId = entityId;
    }

    /**
     * The key this pet is identified by: a composite of owner and species.
     */
    public String storageKey() {
        // One key per owner and species, so two pets of the same species would share a key.
        return ownerId + "/" + definitionId;
    }
}
