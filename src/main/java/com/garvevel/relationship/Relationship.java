package com.garvevel.relationship;

/**
 * The social standing between two entities as the plugin reads it.
 *
 * <p>It is decided in one place so that combat, party play, and skill targeting never disagree
 * about who is on whose side.
 */
public enum Relationship {

  /** The same entity or player, or one of the pair owns the other. Can never be overridden. */
  OWNER(true, true),

  /** The target is a pet of the source, or a pet sharing the source's owner. */
  PET(true, false),

  /** The target is a non-pet summon of the source, or a summon sharing the source's owner. */
  SUMMON(true, false),

  /** Players sharing a party. */
  PARTY_MEMBER(true, false),

  /** Players sharing a guild. */
  GUILD_MEMBER(true, false),

  /** Allied, and on the same side. */
  ALLY(true, false),

  /** Friendly, and on the same side. */
  FRIENDLY(true, false),

  /** Neither friend nor foe. */
  NEUTRAL(false, false),

  /** Two entities with no owner and no player involved. */
  HOSTILE(false, false);

  /**
   * True for every relationship that puts the pair on the same side; canAttack refuses these
   * unless a friendly-fire setting allows it.
   */
  private final boolean friendly;
  /**
   * Only OWNER is absolute, so it is the one standing that no friendly-fire setting can open to
   * attack.
   */
  private final boolean absolute;

  Relationship(boolean friendly, boolean absolute) {
    this.friendly = friendly;
    this.absolute = absolute;
  }

  /** Whether the pair are on the same side. */
  public boolean isFriendly() {
    return friendly;
  }

  /** Whether this relationship can never be overridden by configuration. */
  public boolean isAbsolute() {
    return absolute;
  }

  /**
   * Only HOSTILE answers true. NEUTRAL is neither friendly nor hostile, yet canAttack still allows
   * it.
   */
  public boolean isHostile() {
    return this == HOSTILE;
  }
}
