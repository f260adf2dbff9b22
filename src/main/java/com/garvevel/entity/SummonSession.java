package com.garvevel.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One skill cast's worth of summons, addressable as a unit.
 *
 * <p>Held <strong>in memory</strong> only: the session groups entity UUIDs and
 * carries a shared lifetime clock.
 */
public final class SummonSession {
    private final UUID sessionId = UUID.randomUUID();
    private final UUID ownerId;
    private final String skillId;
    private final String mobId;
    /**
     * Fixed at construction; extend measures its cap from here.
     */
    private final long createdAt = System.currentTimeMillis();
    private final List<UUID> entityIds = new ArrayList<>();
    /**
     * Epoch millis at which the session despawns; {@code 0} = no lifetime. While
     * paused, holds the remaining millis instead.
     */
    private long expiresAt;
    /** True while the session's lifetime clock is paused. */
    private boolean paused;

    /**
     * @param ownerId    the summoner.
     * @param skillId    the skill that produced it, or {@code ""} if none.
     * @param mobId      the id of the mob that was summoned.
     * @param expiresAt  epoch millis used for despawn, or {@code 0} for an
     *                   open-ended session.
     */
    public SummonSession(UUID ownerId, String skillId, String mobId, long expiresAt) {
        this.ownerId = ownerId;
        this.skillId = skillId == null ? "" : skillId;
        this.mobId = mobId == null ? "" : mobId;
        this.expiresAt = expiresAt;
    }

    public UUID sessionId() {
        return sessionId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String skillId() {
        return skillId;
    }

    public String mobId() {
        return mobId;
    }

    public long createdAt() {
        return createdAt;
    }

    public long expiresAt() {
        return expiresAt;
    }

    /** Adds time to the lifetime clock, capped to a maximum lifetime when one is given. */
    public void extend(long addedMillis, long capMillis) {
        // Negative additions are ignored.
        long next = expiresAt + Math.max(0L, addedMillis);
        // The cap is measured from when the session was created, so a session can
        // never be kept out longer than the cap no matter how many times it is extended.
        if (capMillis > 0) {
            // Created at t = 1000 with a 60000 ms cap, extend never moves expiry past 61000. While
            // paused, the remainder is capped to what is left of the cap now.
            next = Math.min(next, createdAt + capMillis - (paused ? System.currentTimeMillis() : 0L));
        }
        expiresAt = next;
    }

    /** Whether the session is on a finite lifetime at all. */
    public boolean hasExpiry() {
        return expiresAt > 0;
    }

    public boolean isExpired(long now) {
        // A paused session never expires, because expiresAt then holds a remainder, not a time.
        return hasExpiry() && !paused && expiresAt <= now;
    }

    /** Seconds left, or {@code -1} for an open-ended session. */
    public long remainingSeconds(long now) {
        // While paused, expiresAt already holds the remainder.
        return hasExpiry() ? Math.max(0L, (paused ? expiresAt : expiresAt - now) / 1000L) : -1L;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Freezes the lifetime clock, remembering exactly how much time was left. */
    public void pause(long now) {
        // Pausing twice, or pausing an open-ended session, does nothing.
        if (paused || !hasExpiry()) {
            return;
        }
        // Expiry 50000 paused at 20000 stores 30000. Resuming at 100000 sets 130000.
        expiresAt -= now; // stash the remainder
        paused = true;
    }

    /** Restarts the clock from the remainder {@link #pause} stashed. */
    public void resume(long now) {
        if (!paused) {
            return;
        }
        // A remainder below 0, from a pause after expiry, resumes as expiring now.
        expiresAt = now + Math.max(0L, expiresAt);
        paused = false;
    }

    public void add(UUID entityId) {
        entityIds.add(entityId);
    }

    public void remove(UUID entityId) {
        // Removes by UUID value, not by index.
        entityIds.remove(entityId);
    }

    /** A copy of the referenced entity UUIDs — may be stale; callers resolve via the manager. */
    public List<UUID> entityIds() {
        // A copy, so callers cannot change the session's list.
        return List.copyOf(entityIds);
    }

    public int size() {
        return entityIds.size();
    }

    public boolean isEmpty() {
        return entityIds.isEmpty();
    }

    public boolean contains(UUID entityId) {
        return entityIds.contains(entityId);
    }
}
