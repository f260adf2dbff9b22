package com.garvevel.entity;

import java.util.UUID;

/**
 * Everything the plugin knows about a single summon. One of these exists per live
 * summon and is the unit all tracking, limit, ownership and cleanup logic works
 * against.
 *
 * @param summonId     this summon's own identity, unique per spawn
 * @param ownerId      the player who owns it
 * @param entityId     the spawned entity's UUID
 * @param sourceSkill  id of the skill that produced it, or {@code ""} if none
 * @param createdAt    epoch millis at spawn
 * @param expiresAt    epoch millis at which it despawns; {@code 0} or less means never
 * @param petId        stored pet id when this summon is a persistent pet, else {@code null}
 */
public record SummonRecord(
        UUID summonId,
        UUID ownerId,
        UUID entityId,
        SummonType type,
        String sourceSkill,
        long createdAt,
        long expiresAt,
        BehaviorMode behavior,
        String petId
) {
    /** A copy re-pointed at a (possibly new) entity UUID. */
    public SummonRecord withEntity(UUID newEntityId) {
        return new SummonRecord(summonId, ownerId, newEntityId, type, sourceSkill,
                createdAt, expiresAt, behavior, petId);
    }

    /** A copy with a different behaviour mode. */
    public SummonRecord withBehavior(BehaviorMode newBehavior) {
        return new SummonRecord(summonId, ownerId, entityId, type, sourceSkill,
                createdAt, expiresAt, newBehavior, petId);
    }

    /** True when this summon is a named persistent pet. */
    public boolean isPet() {
        // A blank petId counts as no pet.
        return petId != null && !petId.isBlank();
    }

    /** True when this summon has a finite lifetime. */
    public boolean hasExpiry() {
        // Both are needed, so a non-expiring type such as PET never expires even if expiresAt is
        // set.
        return expiresAt > 0 && type.expires();
    }

    public boolean isExpired(long now) {
        // <= means it expires exactly at expiresAt.
        return hasExpiry() && expiresAt <= now;
    }

    /** Seconds left, or {@code -1} if it has no expiry. */
    public long remainingSeconds(long now) {
        // Integer division truncates: 1999 ms left shows 1 s. Past expiry it shows 0.
        return hasExpiry() ? Math.max(0L, (expiresAt - now) / 1000L) : -1L;
    }

    public long ageSeconds(long now) {
        return Math.max(0L, (now - createdAt) / 1000L);
    }
}
