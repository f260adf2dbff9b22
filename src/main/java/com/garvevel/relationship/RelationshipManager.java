package com.garvevel.relationship;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.entity.SummonKeys;
import com.garvevel.entity.SummonRecord;
import com.garvevel.social.GuildService;
import com.garvevel.social.PartyService;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Decides how two entities relate.
 *
 * <p>Summons and pets carry owners, and players can share parties and guilds. Rather than asking
 * each feature to work this out itself, this class resolves every pair of entities to exactly one
 * {@link Relationship} and lets callers ask whether an attack may land.
 */
public final class RelationshipManager implements Service, Reloadable {

  private final ConfigService configs;
  private final SummonKeys keys;
  private final PartyService parties;
  private final GuildService guilds;

  /**
   * These all default to false on reload, so friendly pairs cannot be attacked unless a setting
   * enables it. start calls reload, so they are set before the first check.
   */
  private boolean summonFriendlyFire;
  private boolean petFriendlyFire;
  private boolean partyFriendlyFire;
  private boolean guildFriendlyFire;

  public RelationshipManager(
      ConfigService configs, SummonKeys keys, PartyService parties, GuildService guilds) {
    this.configs = configs;
    this.keys = keys;
    this.parties = parties;
    this.guilds = guilds;
  }

  @Override
  public void start() {
    reload();
  }

  @Override
  public void reload() {
    ConfigFile config = configs.get("social.yml");
    summonFriendlyFire = config.getBoolean("combat.friendly-fire.summons", false);
    petFriendlyFire = config.getBoolean("combat.friendly-fire.pets", false);
    partyFriendlyFire = config.getBoolean("combat.friendly-fire.party", false);
    guildFriendlyFire = config.getBoolean("combat.friendly-fire.guild", false);
  }

  /**
   * The standing of {@code source} towards {@code target}.
   *
   * <p>The order the cases are checked in is intentional: ownership is checked first and
   * overrides parties and guilds.
   */
  public Relationship between(Entity source, Entity target) {
    // A null on either side resolves to NEUTRAL, which canAttack allows.
    if (source == null || target == null) {
      return Relationship.NEUTRAL;
    }
    if (source.equals(target)) {
      return Relationship.OWNER;
    }

    UUID sourceOwner = ownerOf(source);
    UUID targetOwner = ownerOf(target);

    // A summon and its owner are one faction, regardless of what else either of them is doing.
    if (sourceOwner != null && sourceOwner.equals(target.getUniqueId())) {
      return Relationship.OWNER;
    }
    // This is the reverse direction. An owner towards its own summon gets PET or SUMMON rather
    // than OWNER, so the pet or summon friendly-fire setting decides whether the attack lands.
    if (targetOwner != null && targetOwner.equals(source.getUniqueId())) {
      return keys.read(target) != null && isPet(target) ? Relationship.PET : Relationship.SUMMON;
    }

    // Two summons answering to the same owner are on the same side.
    if (sourceOwner != null && sourceOwner.equals(targetOwner)) {
      return isPet(target) ? Relationship.PET : Relationship.SUMMON;
    }

    // controllerOf folds a summon into its owner. A summon and a player in its owner's party
    // therefore resolve as PARTY_MEMBER.
    UUID sourcePlayer = controllerOf(source);
    UUID targetPlayer = controllerOf(target);

    if (sourcePlayer != null && targetPlayer != null) {
      if (sourcePlayer.equals(targetPlayer)) {
        return Relationship.OWNER;
      }
      // A null party or guild service is skipped. Party is checked before guild, so a pair sharing
      // both uses the party friendly-fire setting.
      if (parties != null
          && parties.partyOf(sourcePlayer).map(party -> party.contains(targetPlayer)).orElse(false)) {
        return Relationship.PARTY_MEMBER;
      }
      if (guilds != null
          && guilds.guildOf(sourcePlayer).map(guild -> guild.contains(targetPlayer)).orElse(false)) {
        return Relationship.GUILD_MEMBER;
      }
      // Players, or their summons, with no shared group are NEUTRAL and may attack each other.
      return Relationship.NEUTRAL;
    }

    // This is reached only when at least one side has no controller.
    return hostilityOf(source, target);
  }

  /**
   * Whether {@code source} is permitted to strike {@code target}.
   *
   * <p>{@link Relationship#OWNER} can never be overridden. Other friendly relationships consult
   * the friendly-fire settings; anything not friendly may always be attacked.
   */
  public boolean canAttack(Entity source, Entity target) {
    Relationship relationship = between(source, target);
    // The absolute check must come before the friendly check so OWNER is refused before any
    // setting is consulted.
    if (relationship.isAbsolute()) {
      return false;
    }
    if (!relationship.isFriendly()) {
      return true;
    }
    return switch (relationship) {
      case SUMMON -> summonFriendlyFire;
      case PET -> petFriendlyFire;
      case PARTY_MEMBER -> partyFriendlyFire;
      case GUILD_MEMBER -> guildFriendlyFire;
      // ALLY, FRIENDLY and any other friendly standing without a setting are never attackable.
      default -> false;
    };
  }

  /** Whether the pair are on the same side. */
  public boolean isFriendly(Entity source, Entity target) {
    return between(source, target).isFriendly();
  }

  /** The owner recorded on the entity, or null if it has none. */
  public UUID ownerOf(Entity entity) {
    return keys.ownerOf(entity);
  }

  /**
   * The player the entity's actions are attributable to. A player controls themselves; an owned
   * entity answers to its owner.
   */
  public UUID controllerOf(Entity entity) {
    // The player check comes first, so a player always controls themselves even if an owner is
    // recorded on them.
    if (entity instanceof Player player) {
      return player.getUniqueId();
    }
    return keys.ownerOf(entity);
  }

  public boolean isSummon(Entity entity) {
    return keys.isSummon(entity);
  }

  /** Whether the entity is a summon recorded as a pet. */
  public boolean isPet(Entity entity) {
    SummonRecord record = keys.read(entity);
    return record != null && record.isPet();
  }

  /** Whether the entity is owned by the given player, summon or not. */
  public boolean belongsTo(Entity entity, UUID playerId) {
    UUID owner = keys.ownerOf(entity);
    return owner != null && owner.equals(playerId);
  }

  /**
   * The fallback when the pair share no owner or controller: two non-player entities are hostile,
   * while anything involving a player is neutral.
   */
  private Relationship hostilityOf(Entity source, Entity target) {
    // A player and an unowned mob are NEUTRAL and attackable. Two unowned mobs, or an unowned mob
    // and someone's summon, are HOSTILE.
    if (source instanceof Player || target instanceof Player) {
      return Relationship.NEUTRAL;
    }
    return Relationship.HOSTILE;
  }

  public boolean summonFriendlyFire() {
    return summonFriendlyFire;
  }

  public boolean petFriendlyFire() {
    return petFriendlyFire;
  }

  public boolean partyFriendlyFire() {
    return partyFriendlyFire;
  }
}
