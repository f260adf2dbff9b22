package com.garvevel.api;

import com.garvevel.boss.BossService;
import com.garvevel.combat.CombatTagService;
import com.garvevel.combat.SafeZoneService;
import com.garvevel.dungeon.DungeonInstance;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.economy.BankService;
import com.garvevel.economy.ShopService;
import com.garvevel.entity.MobDefinition;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonRecord;
import com.garvevel.entity.SummonSession;
import com.garvevel.item.ItemService;
import com.garvevel.pet.PetInstance;
import com.garvevel.pet.PetService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.quest.QuestProgress;
import com.garvevel.quest.QuestService;
import com.garvevel.relationship.Relationship;
import com.garvevel.relationship.RelationshipManager;
import com.garvevel.resource.ResourceService;
import com.garvevel.resource.ResourceType;
import com.garvevel.skill.SkillService;
import com.garvevel.social.Guild;
import com.garvevel.social.GuildService;
import com.garvevel.social.Party;
import com.garvevel.social.PartyService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatModifier;
import com.garvevel.stat.StatService;
import com.garvevel.targeting.TargetingService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * High-level API facade.
 *
 * <p>The facade bundles the most commonly needed operations and exposes the
 * underlying service objects for anything not surfaced here.
 */
public final class GarveVelAPI {

    /**
     * All service references are final and set once in the constructor, so a facade always talks
     * to the same service instances for its whole lifetime.
     */
    private final ProfileService profiles;
    private final StatService stats;
    private final LevelService levels;
    private final ResourceService resources;
    private final CombatTagService combat;
    private final SafeZoneService safeZones;
    private final SkillService skills;
    private final ItemService items;
    private final BossService bosses;
    private final DungeonService dungeons;
    private final QuestService quests;
    private final ShopService shops;
    private final BankService bank;
    private final PartyService parties;
    private final GuildService guilds;
    private final PetService pets;
    private final SummonManager summons;
    private final MobService mobs;
    private final RelationshipManager relationships;
    private final TargetingService targeting;

    public GarveVelAPI(ProfileService profiles, StatService stats, LevelService levels,
                        ResourceService resources, CombatTagService combat, SafeZoneService safeZones,
                        SkillService skills, ItemService items, BossService bosses,
                        DungeonService dungeons, QuestService quests, ShopService shops,
                        BankService bank, PartyService parties, GuildService guilds,
                        PetService pets, SummonManager summons, MobService mobs,
                        RelationshipManager relationships, TargetingService targeting) {
        // References are stored without null checks; a null service only fails once a method that
        // uses it is called.
        this.profiles = profiles;
        this.stats = stats;
        this.levels = levels;
        this.resources = resources;
        this.combat = combat;
        this.safeZones = safeZones;
        this.skills = skills;
        this.items = items;
        this.bosses = bosses;
        this.dungeons = dungeons;
        this.quests = quests;
        this.shops = shops;
        this.bank = bank;
        this.parties = parties;
        this.guilds = guilds;
        this.pets = pets;
        this.summons = summons;
        this.mobs = mobs;
        this.relationships = relationships;
        this.targeting = targeting;
    }

    // ----- service access -----------------------------------------------

    public SkillService skills() { return skills; }

    public ItemService items() { return items; }

    public BossService bosses() { return bosses; }

    public DungeonService dungeons() { return dungeons; }

    public QuestService quests() { return quests; }

    public ShopService shops() { return shops; }

    public BankService bank() { return bank; }

    public PartyService parties() { return parties; }

    public GuildService guilds() { return guilds; }

    public PetService pets() { return pets; }

    public SummonManager summons() { return summons; }

    public MobService mobs() { return mobs; }

    public RelationshipManager relationships() { return relationships; }

    public TargetingService targeting() { return targeting; }

    // ----- mobs & summons -----------------------------------------------

    /** Summons {@code amount} mobs of a registered definition for {@code owner}. */
    public Optional<SummonSession> summon(Player owner, String mobId, Location origin,
                                           int amount, double lifetimeSeconds) {
        // An unknown mobId gives an empty result without calling MobService.summon. The trailing
        // arguments are fixed for every summon made through this facade, so callers cannot vary
        // them here.
        return mobs.byId(mobId).flatMap(definition -> mobs.summon(
                owner, definition, origin, amount, lifetimeSeconds, 2.0, "api", 1));
    }

    /** @return a registered mob definition, if present. */
    public Optional<MobDefinition> mobDefinition(String mobId) {
        return mobs.byId(mobId);
    }

    /** @return a player's currently-active summons. */
    public List<SummonRecord> summonsOf(Player owner) {
        // Reads from SummonManager, while sessionsOf reads from MobService. Records and sessions
        // come from different services and are not merged here.
        return summons.activeFor(owner.getUniqueId());
    }

    /** @return a player's currently-active summon sessions. */
    public List<SummonSession> sessionsOf(Player owner) {
        return mobs.sessionsOf(owner.getUniqueId());
    }

    /** @return the summon session with the given id, if it is still tracked. */
    public Optional<SummonSession> sessionOf(UUID sessionId) {
        return mobs.sessionOf(sessionId);
    }

    /** @return the summon record for a Bukkit entity, if it is a managed summon. */
    public Optional<SummonRecord> summonRecord(Entity entity) {
        return summons.recordOf(entity);
    }

    /** @return the UUID of the summon's owner. */
    public UUID ownerOf(Entity entity) {
        // Unlike the other lookups this returns a bare UUID, not an Optional; the result for an
        // unmanaged entity is whatever SummonManager returns.
        return summons.ownerOf(entity);
    }

    /** @return the summon's remaining lifetime, in seconds. */
    public long remainingSeconds(SummonRecord record) {
        // Measured against the wall clock at the moment of the call, so repeated calls on the same
        // record return smaller values as time passes.
        return record.remainingSeconds(System.currentTimeMillis());
    }

    /** Recalls all of a player's summons. @return the count recalled. */
    public int recallSummons(Player owner) {
        // Goes through MobService.recallAll, whereas removeSummons goes through
        // SummonManager.despawnAll; the two paths are separate and may count differently.
        return mobs.recallAll(owner);
    }

    /** Removes all of a player's summons. */
    public int removeSummons(Player owner) {
        return summons.despawnAll(owner.getUniqueId());
    }

    /** @return how many summons are currently active for a player. */
    public int activeSummonCount(Player owner) {
        return summons.countFor(owner.getUniqueId());
    }

    // ----- relationships ------------------------------------------------

    /** @return the relationship from {@code source} to {@code target}. */
    public Relationship relationshipBetween(Entity source, Entity target) {
        // Direction matters: the result is from source toward target, and swapping the arguments
        // asks a different question.
        return relationships.between(source, target);
    }

    /** @return {@code true} if {@code source} may attack {@code target}. */
    public boolean canAttack(Entity source, Entity target) {
        return relationships.canAttack(source, target);
    }

    // ----- parties & guilds ---------------------------------------------

    /** @return the party a player belongs to, if any. */
    public Optional<Party> party(Player player) {
        return parties.partyOf(player.getUniqueId());
    }

    /** @return the party group a player currently participates with. */
    public List<Player> group(Player player) {
        // Takes the Player itself rather than its UUID, unlike the other party and guild lookups.
        return parties.groupOf(player);
    }

    /** @return the guild a player belongs to, if any. */
    public Optional<Guild> guild(Player player) {
        return guilds.guildOf(player.getUniqueId());
    }

    /** @return the player's currently-active pet, if summoned. */
    public Optional<PetInstance> activePet(Player player) {
        return pets.activePet(player.getUniqueId());
    }

    /** @return the dungeon run the player is currently in, if any. */
    public Optional<DungeonInstance> dungeonRun(Player player) {
        return dungeons.runOf(player.getUniqueId());
    }

    // ----- quests -------------------------------------------------------

    /** @return the player's progress toward a quest, if they have started it. */
    public Optional<QuestProgress> questProgress(Player player, String questId) {
        return quests.progressOf(player.getUniqueId(), questId);
    }

    /** @return {@code true} if the player has completed a quest at least once. */
    public boolean hasCompletedQuest(Player player, String questId) {
        return quests.hasCompleted(player.getUniqueId(), questId);
    }

    // ----- economy ------------------------------------------------------

    /** @return the player's banked savings. */
    public double savings(Player player) {
        return bank.balanceOf(player.getUniqueId());
    }

    // ----- profiles & stats ---------------------------------------------

    /** @return the loaded profile for a player, or empty if not yet loaded. */
    public Optional<PlayerProfile> profile(Player player) {
        return profiles.find(player);
    }

    /** @return the loaded profile for a UUID, or empty if not yet loaded. */
    public Optional<PlayerProfile> profile(UUID uniqueId) {
        return profiles.find(uniqueId);
    }

    /** @return {@code true} if a profile is currently loaded for this player. */
    public boolean isLoaded(UUID uniqueId) {
        return profiles.isLoaded(uniqueId);
    }

    /** Saves this profile through the profile service. */
    public void save(PlayerProfile profile) {
        // Every save made through this facade passes true as the second argument.
        profiles.save(profile, true);
    }

    /** @return final value of a stat. */
    public double stat(PlayerProfile profile, Stat stat) {
        // Reads the stored value only and does not recompute, so it reflects the last
        // recalculation.
        return profile.stats().get(stat);
    }

    /** Adds a modifier and recomputes the profile. */
    public UUID addModifier(PlayerProfile profile, StatModifier modifier) {
        // The recompute must follow the add so that final stat values include the new modifier.
        // Keep the returned id; removeModifier needs it.
        UUID id = profile.stats().add(modifier);
        stats.recalculate(profile);
        return id;
    }

    /** Removes a modifier and recomputes the profile. */
    public void removeModifier(PlayerProfile profile, UUID modifierId) {
        // Recomputes only when the remove reports a change, so an unknown or already removed id
        // leaves the profile untouched.
        if (profile.stats().remove(modifierId)) {
            stats.recalculate(profile);
        }
    }

    /** Refreshes the modifiers of the given source. */
    public void clearModifiers(PlayerProfile profile, ModifierSource source) {
        // Delegates entirely to refreshSource; no separate recalculate call is made here.
        stats.refreshSource(profile, source);
    }

    /** Forces a stat recompute. */
    public void recalculate(PlayerProfile profile) {
        stats.recalculate(profile);
    }

    // ----- experience ---------------------------------------------------

    /**
     * Awards experience under {@code source} (a free-form tag, e.g. "quest").
     *
     * @return the experience awarded
     */
    public double awardExperience(PlayerProfile profile, double amount, String source) {
        // The return value comes from LevelService and is passed back unchanged.
        return levels.award(profile, amount, source);
    }

    /**
     * Delegates directly to LevelService.setLevel.
     */
    public void setLevel(PlayerProfile profile, int level) {
        levels.setLevel(profile, level);
    }

    public int maxLevel() {
        return levels.maxLevel();
    }

    /**
     * Delegates directly to LevelService.requiredFor for the given level.
     */
    public double experienceRequired(int level) {
        return levels.requiredFor(level);
    }

    /** @return progress toward the next level. */
    public double levelProgress(PlayerProfile profile) {
        return levels.progress(profile);
    }

    // ----- resources & combat -------------------------------------------

    public boolean charge(PlayerProfile profile, Player player, ResourceType type, double amount) {
        // The boolean result of ResourceService.charge is passed back unchanged.
        return resources.charge(profile, player, type, amount);
    }

    public boolean isInCombat(Player player) {
        return combat.isTagged(player);
    }

    /** Manually marks a player as in combat. */
    public void tagCombat(Player player) {
        // Manual tags made here always pass null as the second argument to tag.
        combat.tag(player, null);
    }

    public void clearCombat(Player player) {
        // Clears by UUID, whereas isInCombat and tagCombat take the Player.
        combat.clear(player.getUniqueId());
    }

    // ----- safe zones ---------------------------------------------------

    /** @return true if this location is within a registered safe zone. */
    public boolean isSafeZone(Location location) {
        return safeZones.isSafe(location);
    }
}
