package com.garvevel.boss;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * Hate table for one boss. Threat accumulates from the amounts added to it;
 * the top of the table, or a taunting player, is the boss's target.
 */
public final class AggroTable {

    /**
     * Threat per player UUID. Only positive amounts are ever stored, so a present entry means real
     * hate.
     */
    private final Map<UUID, Double> threat = new HashMap<>();
    private UUID tauntedBy;
    private long tauntExpiresAt;

    public void add(UUID player, double amount) {
        if (player == null || amount <= 0.0D) {
            return;
        }
        // Repeated hits add up. Example: 40 then 25 gives 65.
        threat.merge(player, amount, Double::sum);
    }

    public double threatOf(UUID player) {
        return threat.getOrDefault(player, 0.0D);
    }

    public void remove(UUID player) {
        threat.remove(player);
        if (player.equals(tauntedBy)) {
            tauntedBy = null;
            tauntExpiresAt = 0L;
        }
    }

    public void clear() {
        threat.clear();
        tauntedBy = null;
        tauntExpiresAt = 0L;
    }

    /** Force this player to the top of the table for a short window. */
    public void taunt(UUID player, long durationMillis, double margin) {
        if (player == null) {
            return;
        }
        double top = highestThreat();
        // Beat the current leader by a margin so the taunt sticks immediately.
        threat.put(player, top + Math.max(1.0D, margin));
        tauntedBy = player;
        tauntExpiresAt = System.currentTimeMillis() + durationMillis;
    }

    public boolean isTaunted() {
        if (tauntedBy == null) {
            return false;
        }
        // An expired taunt is cleared on first check. The stale expiry time is harmless because
        // tauntedBy gates it.
        if (System.currentTimeMillis() >= tauntExpiresAt) {
            tauntedBy = null;
            return false;
        }
        return true;
    }

    /** The player the boss should currently target, or empty if it has no hate. */
    public Optional<UUID> currentTarget() {
        if (isTaunted()) {
            return Optional.of(tauntedBy);
        }
        // On equal threat, whichever entry the HashMap yields first wins.
        return threat.entrySet().stream()
                .max(Comparator.comparingDouble(Map.Entry::getValue))
                .map(Map.Entry::getKey);
    }

    /** Highest hate among players other than the given one. */
    public Optional<UUID> secondaryTarget(UUID primary) {
        return threat.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(primary))
                .max(Comparator.comparingDouble(Map.Entry::getValue))
                .map(Map.Entry::getKey);
    }

    private double highestThreat() {
        return threat.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
    }

    /** Scales all hate down by the retained fraction and drops entries below one. */
    public void decay(double retainedFraction) {
        // A fraction of 1 or more is a no-op. Example: 50 at 0.98 becomes 49. Entries that fall
        // under 1 are dropped.
        if (retainedFraction >= 1.0D) {
            return;
        }
        threat.replaceAll((uuid, value) -> value * retainedFraction);
        threat.values().removeIf(value -> value < 1.0D);
    }

    /** Removes players the predicate no longer accepts, including a taunting one. */
    public void prune(Predicate<UUID> stillEligible) {
        threat.keySet().removeIf(player -> !stillEligible.test(player));
        if (tauntedBy != null && !stillEligible.test(tauntedBy)) {
            tauntedBy = null;
        }
    }

    public int size() {
        return threat.size();
    }

    public Map<UUID, Double> snapshot() {
        // Immutable copy, so callers can't edit the table through it.
        return Map.copyOf(threat);
    }

    public void add(Player player, double amount) {
        add(player.getUniqueId(), amount);
    }
}
