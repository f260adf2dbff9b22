package com.garvevel.resource;

import com.garvevel.stat.Stat;

import java.util.Locale;
import java.util.Optional;

/**
 * The resources a player can spend, each tied to a maximum statistic and a regeneration
 * statistic.
 *
 * <p>Health is the one exception to the plugin's own pool: it mirrors the player's real vanilla
 * health.
 */
public enum ResourceType {

  /**
   * Only HEALTH mirrors vanilla. ResourceService heals it on the player directly instead of
   * through the pool.
   */
  HEALTH("health", "Health", Stat.MAX_HEALTH, Stat.HEALTH_REGEN, true),
  MANA("mana", "Mana", Stat.MAX_MANA, Stat.MANA_REGEN, false),
  STAMINA("stamina", "Stamina", Stat.MAX_STAMINA, Stat.STAMINA_REGEN, false),
  ENERGY("energy", "Energy", Stat.MAX_ENERGY, Stat.ENERGY_REGEN, false);

  /**
   * This is the lower-case key byId matches against. It must stay lower case because input is
   * lowered before comparing.
   */
  private final String id;
  private final String defaultName;
  private final Stat maximumStat;
  private final Stat regenerationStat;
  private final boolean mirrorsVanilla;

  ResourceType(
      String id, String defaultName, Stat maximumStat, Stat regenerationStat, boolean mirrorsVanilla) {
    this.id = id;
    this.defaultName = defaultName;
    this.maximumStat = maximumStat;
    this.regenerationStat = regenerationStat;
    this.mirrorsVanilla = mirrorsVanilla;
  }

  public String id() {
    return id;
  }

  public String defaultName() {
    return defaultName;
  }

  public Stat maximumStat() {
    return maximumStat;
  }

  public Stat regenerationStat() {
    return regenerationStat;
  }

  /**
   * Whether this resource is the player's real vanilla health, rather than a value kept in the
   * plugin's own pool.
   */
  public boolean mirrorsVanilla() {
    return mirrorsVanilla;
  }

  public static Optional<ResourceType> byId(String id) {
    // A null id yields an empty result rather than throwing.
    if (id == null) {
      return Optional.empty();
    }
    // Locale.ROOT keeps the lowering free of locale-specific case rules, so the match does not
    // depend on the server's locale.
    String normalised = id.toLowerCase(Locale.ROOT);
    for (ResourceType type : values()) {
      if (type.id.equals(normalised)) {
        return Optional.of(type);
      }
    }
    return Optional.empty();
  }
}
