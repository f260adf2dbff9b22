package com.garvevel.resource;

import com.garvevel.stat.StatContainer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The live values of a player's resources.
 *
 * <p>The pool's <i>maximum</i> is always read from {@link StatContainer} at the moment it is
 * needed rather than copied anywhere, so stored values are clamped against the current stats.
 */
public final class ResourcePool {

  /**
   * Stored values can sit above a ceiling that has since dropped. Read them through current(), not
   * directly.
   */
  private final EnumMap<ResourceType, Double> current = new EnumMap<>(ResourceType.class);
  private final StatContainer stats;

  public ResourcePool(StatContainer stats) {
    this.stats = stats;
    for (ResourceType type : ResourceType.values()) {
      // A new pool starts full, at each maximum as it stands at construction.
      current.put(type, stats.get(type.maximumStat()));
    }
  }

  /** The ceiling for this resource, read from the player's current statistics. */
  public double maximum(ResourceType type) {
    return stats.get(type.maximumStat());
  }

  /**
   * The value to show and to spend from. Clamped on read as well as on write, because the
   * ceiling can fall underneath a stored value.
   */
  public double current(ResourceType type) {
    // A missing entry reads as zero. For example, a stored 80 with the maximum fallen to 50 reads
    // 50.
    return Math.min(current.getOrDefault(type, 0.0), maximum(type));
  }

  /** How full this resource is, as a fraction for scaling bars. Zero when the maximum is zero. */
  public double fraction(ResourceType type) {
    double max = maximum(type);
    // The min guard keeps the fraction at 1.0 or below whatever the stored value is.
    return max <= 0.0 ? 0.0 : Math.min(1.0, current(type) / max);
  }

  public void set(ResourceType type, double value) {
    // Every write is clamped to the range from zero to the live maximum.
    current.put(type, Math.min(Math.max(0.0, value), maximum(type)));
  }

  /**
   * Adds to a resource, returning how much of the amount was actually kept.
   *
   * <p>Callers that need to report a <i>restore</i> to the player must use the return value
   * rather than the amount they requested, or overfilling reads as a gain that never applied.
   */
  public double give(ResourceType type, double amount) {
    if (amount <= 0.0) {
      return 0.0;
    }
    // Example: current 90, maximum 100, give 25 stores 100 and returns 10.
    double before = current(type);
    set(type, before + amount);
    return current(type) - before;
  }

  public boolean has(ResourceType type, double amount) {
    return current(type) >= amount;
  }

  /** Spends the amount if, and only if, it can be paid in full. */
  public boolean consume(ResourceType type, double amount) {
    // A zero or negative cost succeeds without touching the pool.
    if (amount <= 0.0) {
      return true;
    }
    if (!has(type, amount)) {
      return false;
    }
    set(type, current(type) - amount);
    return true;
  }

  /**
   * Removes as much of the amount as is present, returning how much was removed.
   *
   * <p>Unlike {@link #consume}, this never refuses when the full amount is not available.
   */
  public double drain(ResourceType type, double amount) {
    double before = current(type);
    // A negative amount removes nothing. Draining 8 from 5 removes 5 and leaves 0.
    double removed = Math.min(before, Math.max(0.0, amount));
    set(type, before - removed);
    return removed;
  }

  public void fill(ResourceType type) {
    set(type, maximum(type));
  }

  public void fillAll() {
    for (ResourceType type : ResourceType.values()) {
      fill(type);
    }
  }

  /** Pulls every stored value back under its current ceiling. */
  public void clampAll() {
    // The raw stored value is used here, and set does the clamping.
    for (ResourceType type : ResourceType.values()) {
      set(type, current.getOrDefault(type, 0.0));
    }
  }

  /** A detached copy of the stored values, for persistence. */
  public Map<ResourceType, Double> snapshot() {
    // The copy holds raw stored values, which may exceed the current ceiling.
    return new EnumMap<>(current);
  }

  /** Restores values read back from storage, clamping each to its live ceiling. */
  public void restore(Map<ResourceType, Double> values) {
    // Types absent from the map keep their present values.
    values.forEach(this::set);
  }
}
