package com.garvevel.pet;

import com.garvevel.api.event.PetLevelUpEvent;
import com.garvevel.api.event.PetSummonEvent;
import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Numbers;
import com.garvevel.core.util.Sounds;
import com.garvevel.entity.BehaviorMode;
import com.garvevel.entity.SummonManager;
import com.garvevel.entity.SummonRecord;
import com.garvevel.entity.SummonType;
import com.garvevel.hook.VaultHook;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.skill.SkillDefinition;
import com.garvevel.skill.SkillService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;
import com.garvevel.stat.StatService;
import com.garvevel.targeting.TargetingService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The pet subsystem: collections, summoning, following and progression.
 *
 * <p>Each owned pet is a {@link PetInstance}; up to {@code maximum-active} of
 * them can be out at once. A repeating tick task moves each active pet's entity
 * towards its owner, casts the pet's ability on its interval and, for pets that
 * fight, lets it engage monsters that threaten the player.</p>
 */
public final class PetService implements Service, Reloadable, Listener {

    /** Outcome of an action, so the GUIs can explain failures precisely. */
    public enum Result {
        OK,
        DISABLED,
        UNKNOWN_PET,
        ALREADY_OWNED,
        NOT_OWNED,
        ALREADY_ACTIVE,
        NOT_ACTIVE,
        CANCELLED,
        COLLECTION_FULL,
        NAME_INVALID,
        TOO_MANY_ACTIVE,
        ON_COOLDOWN,
        NOT_FOR_SALE,
        NO_ECONOMY,
        CANNOT_AFFORD,
        LEVEL_TOO_LOW,
        NO_PERMISSION
    }

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final StatService stats;
    private final SkillService skills;
    private final VaultHook economy;
    private final SummonManager summons;
    private final TargetingService targeting;
    private final PetRepository repository;
    private final PetDefinitionLoader loader;

    /**
     * Insertion order follows pets.yml, which is the order all() and forSale() return.
     */
    private final Map<String, PetDefinition> registry = new LinkedHashMap<>();
    private final Map<UUID, List<PetInstance>> collections = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> lastAbility = new ConcurrentHashMap<>();
    private BukkitTask ticker;

    private boolean enabled = true;
    private int maximumOwned = 30;

    /** How many pet entities a player may have out at once. */
    private int maximumActive = 1;
    /** Whether the plugin narrates pet decisions in the console. */
    private boolean debug = false;

    /** When the owner last took damage, so following pets can help in the fight. */
    private final Map<UUID, Long> lastOwnerDamage = new ConcurrentHashMap<>();

    /** Minimum time between two summons by the same player, in milliseconds. */
    private long summonCooldownMillis = 3000L;
    /**
     * Holds the time at which each player may summon again, not the time of the last summon.
     */
    private final Map<UUID, Long> summonCooldowns = new ConcurrentHashMap<>();
    private double experiencePerKill = 1.0;
    private double petKillShare = 1.0;
    private boolean invulnerable = true;

    public PetService(Plugin plugin, ConfigService configs, MessageService messages,
                      TaskService tasks, ProfileService profiles, StatService stats,
                      SkillService skills, VaultHook economy, SummonManager summons,
                      TargetingService targeting, PetRepository repository) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.stats = stats;
        this.skills = skills;
        this.economy = economy;
        this.summons = summons;
        this.targeting = targeting;
        this.repository = repository;
        this.loader = new PetDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first run comes after 20 ticks and then every 20 ticks, which is once a second at 20
        // ticks per second.
        ticker = tasks.timer(this::tick, 20L, 20L);
        // Players already online get their collection loaded straight away.
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadCollection(player.getUniqueId());
        }
    }

    @Override
    public void reload() {
        // The registry is cleared first, so definitions removed from pets.yml disappear on reload.
        registry.clear();
        ConfigFile file = configs.get("pets.yml");
        this.enabled = file.getBoolean("enabled", true);
        // Caps below 1 are raised to 1, so a player can always own and summon at least one pet.
        this.maximumOwned = Math.max(1, file.getInt("maximum-owned", 30));

        this.debug = file.getBoolean("debug", false);
        this.maximumActive = Math.max(1, file.getInt("maximum-active", 1));
        // Seconds become milliseconds and negatives become 0, so 2.5 gives 2500.
        this.summonCooldownMillis = (long) (Math.max(0, file.getDouble("summon-cooldown-seconds", 3)) * 1000L);
        this.experiencePerKill = Math.max(0, file.getDouble("experience.per-kill", 1));
        this.petKillShare = Math.max(0, file.getDouble("experience.own-kill-share", 1));
        this.invulnerable = file.getBoolean("invulnerable", true);

        ConfigurationSection pets = file.section("pets");
        for (String id : pets.getKeys(false)) {
            PetDefinition definition = loader.load(id, pets.getConfigurationSection(id));
            // Definitions that fail to load or are disabled are left out, and lookups then treat
            // them as unknown pets.
            if (definition != null && definition.enabled()) {
                registry.put(definition.id(), definition);
            }
        }
        loader.validate(registry);
        for (PetDefinition definition : registry.values()) {
            debug(() -> "Registered pet: " + plainName(definition)
                    + (definition.isForSale()
                        ? " (shop, " + definition.price() + ", level " + definition.requiredLevel() + ")"
                        : " (not sold)"));
        }
        plugin.getLogger().info("Loaded " + registry.size() + " pet definition(s).");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public NamespacedKey ownerKey() {
        return summons.keys().owner();
    }

    // ----------------------------------------------------------------- lookups

    public Optional<PetDefinition> byId(String id) {
        // A null id gives an empty result. Other ids are lower-cased before lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<PetDefinition> all() {
        return List.copyOf(registry.values());
    }

    public List<String> ids() {
        return List.copyOf(registry.keySet());
    }

    public List<PetInstance> collectionOf(UUID ownerId) {
        return List.copyOf(collections.getOrDefault(ownerId, List.of()));
    }

    public Optional<PetInstance> petOf(UUID ownerId, String definitionId) {
        for (PetInstance pet : collections.getOrDefault(ownerId, List.of())) {
            // Matching ignores case, so any casing of an owned id finds the pet.
            if (pet.definitionId().equalsIgnoreCase(definitionId)) {
                return Optional.of(pet);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first active pet in collection order. With several pets out, award gives
     * experience only to this one.
     */
    public Optional<PetInstance> activePet(UUID ownerId) {
        for (PetInstance pet : collections.getOrDefault(ownerId, List.of())) {
            if (pet.isActive()) {
                return Optional.of(pet);
            }
        }
        return Optional.empty();
    }

    /** Every pet of a player that is currently marked active. */
    public List<PetInstance> activePets(UUID ownerId) {
        List<PetInstance> out = new ArrayList<>();
        for (PetInstance pet : collections.getOrDefault(ownerId, List.of())) {
            if (pet.isActive()) {
                out.add(pet);
            }
        }
        return List.copyOf(out);
    }

    public int activeCount(UUID ownerId) {
        return activePets(ownerId).size();
    }

    public int maximumActive() {
        return maximumActive;
    }

    /** Remaining summon cooldown in milliseconds (zero when ready). */
    public long summonCooldownRemaining(UUID ownerId) {
        Long ready = summonCooldowns.get(ownerId);
        // The stored ready time is compared with now and clamped, so a time in the past reads as
        // zero.
        return ready == null ? 0L : Math.max(0L, ready - System.currentTimeMillis());
    }

    // -------------------------------------------------------------- collection

    /** Load a player's collection from the database once they have joined. */
    public void loadCollection(UUID ownerId) {
        tasks.supplyAsync(() -> {
            try {
                return repository.load(ownerId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load pets for " + ownerId, exception);
                // A failed load behaves like an empty collection.
                return List.<PetInstance>of();
            }
        }).thenAccept(loaded -> tasks.sync(() -> {
            collections.put(ownerId, new ArrayList<>(loaded));
            Player player = Bukkit.getPlayer(ownerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            stats.recalculate(profiles.find(player).orElse(null));
            // Keep only the first stored active pet out; any further ones are
            // put away before it is summoned again.
            List<PetInstance> out = activePets(ownerId);
            // The loop starts at index 1, so the first active pet in stored order is the one that
            // is summoned.
            for (int index = 1; index < out.size(); index++) {
                out.get(index).active(false);
                persist(out.get(index));
            }
            activePet(ownerId).ifPresent(active -> summonEntity(player, active));
        }));
    }

    /** Despawn and drop a player's collection from memory. */
    public void unloadCollection(UUID ownerId) {
        // The collection is removed from the map before the entities are handled, so later ticks
        // no longer see these pets and cannot respawn them.
        summonCooldowns.remove(ownerId);
        List<PetInstance> pets = collections.remove(ownerId);
        lastAbility.remove(ownerId);
        forgetCombat(ownerId);

        Player player = Bukkit.getPlayer(ownerId);
        if (player != null) {
            removePetEntities(player);
        }
        if (pets != null && !pets.isEmpty()) {
            // Entities are removed on the calling thread. Only the database write goes async,
            // using the list already taken out of the map.
            pets.forEach(this::despawnEntity);
            tasks.async(() -> {
                try {
                    repository.saveAll(ownerId, pets);
                } catch (SQLException exception) {
                    plugin.getLogger().log(Level.WARNING, "Unable to save pets for " + ownerId, exception);
                }
            });
        }
    }

    // --------------------------------------------------------------- ownership

    /** Give a player a pet they do not yet own. */
    public Result grant(Player player, String definitionId) {
        if (!enabled) {
            return notify(player, Result.DISABLED, null);
        }
        // A null id is looked up as an empty string rather than being lower-cased.
        PetDefinition definition = registry.get(definitionId == null ? "" : definitionId.toLowerCase(Locale.ROOT));
        if (definition == null) {
            return notify(player, Result.UNKNOWN_PET, null);
        }

        // The owner's list is created here if absent, so the pet below always has a collection to
        // join.
        List<PetInstance> collection = collections.computeIfAbsent(player.getUniqueId(), id -> new ArrayList<>());
        if (petOf(player.getUniqueId(), definition.id()).isPresent()) {
            return notify(player, Result.ALREADY_OWNED, definition);
        }
        // Every owned pet counts towards maximum-owned, active or not.
        if (collection.size() >= maximumOwned) {
            return notify(player, Result.COLLECTION_FULL, definition);
        }

        // New pets start at level 1 with no experience.
        PetInstance pet = new PetInstance(player.getUniqueId(), definition.id(), 1, 0.0);
        collection.add(pet);
        persist(pet);
        messages.send(player, "pet.obtained", Placeholders.create()
                .withMarkup("pet", definition.displayName())
                .withMarkup("rarity", definition.rarity().defaultColor() + definition.rarity().defaultName())
                .build());
        Sounds.play(player, configs.get("pets.yml").getString("obtain-sound",
                "entity.player.levelup"), 0.8f, 1.5f);
        return Result.OK;
    }

    // -------------------------------------------------------------------- shop

    /** Pets that can be bought from the shop. */
    public List<PetDefinition> forSale() {
        List<PetDefinition> out = new ArrayList<>();
        for (PetDefinition definition : registry.values()) {
            if (definition.isForSale()) {
                out.add(definition);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Decide, without changing anything, whether {@code player} may buy
     * {@code definition}. The purchase itself calls it again right before
     * withdrawing money.
     */
    public Result canPurchase(Player player, PetDefinition definition) {
        if (!enabled) {
            return Result.DISABLED;
        }
        if (definition == null) {
            return Result.UNKNOWN_PET;
        }
        if (!definition.isForSale()) {
            return Result.NOT_FOR_SALE;
        }
        if (definition.requiresPermission() && !player.hasPermission(definition.shopPermission())) {
            return Result.NO_PERMISSION;
        }
        if (petOf(player.getUniqueId(), definition.id()).isPresent()) {
            return Result.ALREADY_OWNED;
        }
        if (collectionOf(player.getUniqueId()).size() >= maximumOwned) {
            return Result.COLLECTION_FULL;
        }

        PlayerProfile profile = profiles.find(player).orElse(null);
        if (profile == null || profile.level() < definition.requiredLevel()) {
            return Result.LEVEL_TOO_LOW;
        }
        if (!economy.isAvailable()) {
            return Result.NO_ECONOMY;
        }
        if (!economy.has(player, definition.price())) {
            return Result.CANNOT_AFFORD;
        }
        return Result.OK;
    }

    /**
     * Charge {@code player} and hatch their pet.
     *
     * <p>Funds are only removed after every check has passed, and a refund is
     * issued if granting the pet still fails, so a player can never pay for an
     * egg they did not receive.</p>
     */
    public Result purchase(Player player, String definitionId) {
        PetDefinition definition = registry.get(definitionId == null ? "" : definitionId.toLowerCase(Locale.ROOT));
        if (definition == null) {
            plugin.getLogger().warning("[PetShop] " + player.getName()
                    + " tried to buy unknown pet '" + definitionId + "'.");
            return notify(player, Result.UNKNOWN_PET, null);
        }

        // The checks run again here rather than relying on what a GUI showed earlier, because
        // balance, level or collection may have changed since then.
        Result verdict = canPurchase(player, definition);
        if (verdict != Result.OK) {
            plugin.getLogger().warning("[PetShop] " + player.getName() + " could not buy "
                    + plainName(definition) + ": " + verdict);
            return notify(player, verdict, definition);
        }
        // The economy can still refuse the withdrawal after has() allowed it. Nothing has been
        // granted at this point, so there is nothing to undo.
        if (!economy.withdraw(player, definition.price())) {
            plugin.getLogger().warning("[PetShop] " + player.getName() + " could not buy "
                    + plainName(definition) + ": withdrawal of " + economy.format(definition.price())
                    + " was refused by the economy plugin.");
            return notify(player, Result.CANNOT_AFFORD, definition);
        }

        // grant repeats its own ownership and capacity checks. Any failure refunds exactly the
        // price withdrawn above.
        Result granted = grant(player, definition.id());
        if (granted != Result.OK) {
            economy.deposit(player, definition.price());
            return granted;
        }
        debug(() -> "Player " + player.getName() + " purchased " + plainName(definition)
                + " for " + economy.format(definition.price()));
        messages.send(player, "pet.purchased", Placeholders.create()
                .withMarkup("pet", definition.displayName())
                .with("price", economy.format(definition.price()))
                .build());
        return Result.OK;
    }

    /** Expose the economy bridge. */
    public VaultHook economy() {
        return economy;
    }

    // --------------------------------------------------------------- diagnostics

    /** Write one line to the console when pet debugging is enabled. */
    private void debug(Supplier<String> message) {
        if (debug) {
            plugin.getLogger().info("[PetShop] " + message.get());
        }
    }

    /** True when pet decisions should be narrated in the console. */
    public boolean isDebug() {
        return debug;
    }

    /** A pet's name with MiniMessage tags stripped, safe for console output. */
    private String plainName(PetDefinition definition) {
        // Everything between angle brackets is removed, so "<gold>Fox</gold>" prints as "Fox".
        return definition.displayName().replaceAll("<[^>]*>", "").trim();
    }

    /**
     * A player's current level, or zero before their profile has finished
     * loading.
     */
    public int levelOf(Player player) {
        return profiles.find(player).map(PlayerProfile::level).orElse(0);
    }

    /** Remove a pet from a player's collection. */
    public Result release(Player player, String definitionId) {
        PetInstance pet = petOf(player.getUniqueId(), definitionId).orElse(null);
        if (pet == null) {
            return notify(player, Result.NOT_OWNED, null);
        }
        // The pet is dismissed first so its entity is removed while the instance is still in the
        // collection.
        if (pet.isActive()) {
            dismiss(player, pet.definitionId());
        }
        collections.getOrDefault(player.getUniqueId(), new ArrayList<>()).remove(pet);
        UUID ownerId = player.getUniqueId();
        String petId = pet.definitionId();
        // The ids are copied to locals, so the async task does not read from the instance.
        tasks.async(() -> {
            try {
                repository.delete(ownerId, petId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to release a pet", exception);
            }
        });
        messages.send(player, "pet.released", Placeholders.create()
                .withMarkup("pet", displayNameOf(pet)).build());
        recalculate(player);
        return Result.OK;
    }

    /** Rename an owned pet. */
    public Result rename(Player player, String definitionId, String nickname) {
        PetInstance pet = petOf(player.getUniqueId(), definitionId).orElse(null);
        if (pet == null) {
            return notify(player, Result.NOT_OWNED, null);
        }
        // A nickname must be 1 to 24 characters and not only whitespace.
        if (nickname == null || nickname.isBlank() || nickname.length() > 24) {
            return notify(player, Result.NAME_INVALID, null);
        }
        pet.nickname(nickname);
        persist(pet);
        renameEntity(pet);
        messages.send(player, "pet.renamed", Placeholders.create()
                .withMarkup("pet", displayNameOf(pet)).build());
        return Result.OK;
    }

    // ------------------------------------------------------------------ summon

    /**
     * Summon a specific owned pet into the world, alongside any pets already out.
     *
     * <p>Honours {@code maximum-active} (how many can be out at once) and the
     * summon cooldown.</p>
     */
    public Result summon(Player player, String definitionId) {
        if (!enabled) {
            return notify(player, Result.DISABLED, null);
        }
        PetInstance pet = petOf(player.getUniqueId(), definitionId).orElse(null);
        if (pet == null) {
            return notify(player, Result.NOT_OWNED, null);
        }
        PetDefinition definition = registry.get(pet.definitionId());
        if (definition == null) {
            return notify(player, Result.UNKNOWN_PET, null);
        }
        // Already out and still standing.
        if (pet.isActive() && pet.entityId() != null) {
            return notify(player, Result.ALREADY_ACTIVE, definition);
        }
        // The cooldown is checked before the event fires and is started only after the event
        // passes, so a refused or cancelled summon never costs the player a cooldown.
        if (summonCooldownRemaining(player.getUniqueId()) > 0) {
            return notify(player, Result.ON_COOLDOWN, definition);
        }
        List<PetInstance> out = activePets(player.getUniqueId());
        // With a cap of 1, a new summon replaces the pet already out. With a higher cap, reaching
        // it refuses the summon instead.
        boolean replacing = out.size() >= maximumActive;
        if (replacing && maximumActive > 1) {
            return notify(player, Result.TOO_MANY_ACTIVE, definition);
        }

        PetSummonEvent event = new PetSummonEvent(player, pet, definition);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return notify(player, Result.CANCELLED, definition);
        }

        // With a single-pet cap, summoning a new one puts the old one away first.
        if (replacing) {
            for (PetInstance existing : out) {
                // The pet being summoned may already be marked active with no entity, so it is
                // skipped rather than put away.
                if (!existing.equals(pet)) {
                    existing.active(false);
                    despawnEntity(existing);
                    persist(existing);
                }
            }
        }

        debug(() -> "Player " + player.getName() + " selected " + plainName(definition));
        pet.active(true);
        summonCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + summonCooldownMillis);
        // Stored active flags are rewritten before the entity spawns, so the pet stays recorded as
        // active even if spawning fails below.
        persistActive(player.getUniqueId(), pet);
        summonEntity(player, pet);
        recalculate(player);
        if (pet.entityId() == null) {
            // The pet stays recorded as active and gets another entity on a later
            // tick; log why nothing appeared.
            plugin.getLogger().warning("[PetShop] " + player.getName() + " summoned "
                    + plainName(definition) + " but no entity was created. Check that "
                    + definition.entityType() + " can spawn in world '" + player.getWorld().getName() + "'.");
        } else {
            debug(() -> "Player " + player.getName() + " summoned " + plainName(definition)
                    + " (level " + pet.level() + ", entity " + definition.entityType() + ")");
        }
        messages.send(player, "pet.summoned", Placeholders.create()
                .withMarkup("pet", displayNameOf(pet))
                .with("level", pet.level()).build());
        return Result.OK;
    }

    /**
     * Put pets away.
     *
     * <p>With several pets out, this recalls every one of them. With just one it
     * dismisses that pet.</p>
     */
    public Result dismiss(Player player) {
        List<PetInstance> out = activePets(player.getUniqueId());
        if (out.isEmpty()) {
            return notify(player, Result.NOT_ACTIVE, null);
        }
        // A single pet goes through the per-pet path so the player gets a message naming it.
        if (out.size() == 1) {
            return dismiss(player, out.get(0).definitionId());
        }
        int recalled = dismissAll(player);
        messages.send(player, "pet.dismissed-all", Placeholders.of("count", recalled));
        return Result.OK;
    }

    /** Put away one specific active pet. */
    public Result dismiss(Player player, String definitionId) {
        PetInstance pet = petOf(player.getUniqueId(), definitionId).orElse(null);
        if (pet == null || !pet.isActive()) {
            return notify(player, Result.NOT_ACTIVE, null);
        }
        pet.active(false);
        despawnEntity(pet);
        // Sweep anything still stamped as this player's pet that no pet still out
        // tracks: a pet orphaned by a crash, chunk unload or /reload keeps the old
        // tag, so forgetting against the in-memory map alone would leave it standing.
        int orphans = removePetEntities(player);
        debug(() -> "Player " + player.getName() + " dismissed " + displayNameOf(pet)
                + (orphans > 0 ? " (" + orphans + " entity/entities removed)" : ""));
        persist(pet);
        recalculate(player);
        messages.send(player, "pet.dismissed", Placeholders.create()
                .withMarkup("pet", displayNameOf(pet)).build());
        return Result.OK;
    }

    /**
     * Put away every pet a player has out and stop the follow tick controlling
     * them.
     *
     * <p>This is the panic button: it recalls tracked pets and then sweeps the
     * world for anything stamped as belonging to the player, which is what you
     * need when an orphan is wandering around under no one's control. It does
     * not refund or release anything.</p>
     *
     * @return how many pets were actually recalled
     */
    public int dismissAll(Player player) {
        List<PetInstance> out = activePets(player.getUniqueId());
        for (PetInstance pet : out) {
            pet.active(false);
            despawnEntity(pet);
            persist(pet);
        }
        removePetEntities(player);
        if (!out.isEmpty()) {
            recalculate(player);
        }
        // Counts only tracked active pets. Entities removed by the sweep are not included.
        return out.size();
    }

    // ------------------------------------------------------------------ entity

    private void summonEntity(Player player, PetInstance pet) {
        PetDefinition definition = registry.get(pet.definitionId());
        if (definition == null) {
            plugin.getLogger().warning("[PetShop] Cannot summon '" + pet.definitionId()
                    + "' for " + player.getName() + ": no such pet definition is loaded.");
            return;
        }
        if (player.getWorld() == null) {
            plugin.getLogger().warning("[PetShop] Cannot summon " + plainName(definition)
                    + " for " + player.getName() + ": their world is not loaded.");
            return;
        }
        // The tracked entity and any stamped leftovers are cleared first, so one summon never
        // leaves two entities standing for this pet.
        despawnEntity(pet);
        // Clear any stamped pet that no pet still out tracks (a double summon
        // or a pet orphaned by a crash) so nothing is left standing.
        removePetEntities(player);

        // The pet spawns 1.5 blocks behind where the player faces. Both the location and the
        // direction vector are fresh copies, so the player's own position is untouched.
        Location at = player.getLocation().clone().add(player.getLocation().getDirection().multiply(-1.5));
        Entity spawned = player.getWorld().spawnEntity(at, definition.entityType());
        if (!(spawned instanceof LivingEntity living)) {
            // Remove the half-spawned entity rather than leaving it in the world.
            plugin.getLogger().warning("[PetShop] Failed to spawn " + plainName(definition) + " for "
                    + player.getName() + ": " + definition.entityType() + " did not produce a living entity.");
            // spawnEntity has already placed the entity in the world, so it must be removed here
            // or it would remain with no record.
            spawned.remove();
            return;
        }

        // Register the pet as a remembered summon; the cleanup sweep relies on it.
        SummonRecord record = new SummonRecord(UUID.randomUUID(), player.getUniqueId(),
                living.getUniqueId(), SummonType.PET, "", System.currentTimeMillis(), 0L,
                definition.behaviorMode(), pet.definitionId());
        summons.register(living, record);
        // A non-persistent entity is not saved with its chunk, so it cannot outlive a restart.
        // Disabling removal when far away keeps it alive while the owner wanders.
        living.setPersistent(false);
        living.setRemoveWhenFarAway(false);
        living.setInvulnerable(invulnerable);
        living.setSilent(false);

        if (living instanceof Ageable ageable && definition.baby()) {
            ageable.setBaby();
        }
        // Tame tameable pets so that wolves and cats behave.
        if (living instanceof Tameable tameable) {
            tameable.setTamed(true);
            tameable.setOwner(player);
        }
        renameEntityInternal(living, pet, definition);
        // The id is set last. Until then the instance reports no entity, which summon uses to
        // detect a failed spawn.
        pet.entityId(living.getUniqueId());
    }

    /**
     * Remember that {@code player} was just hit, so following pets are ready to
     * fight alongside them for a while.
     */
    public void ownerDamaged(UUID ownerId) {
        lastOwnerDamage.put(ownerId, System.currentTimeMillis());
    }

    private void forgetCombat(UUID ownerId) {
        lastOwnerDamage.remove(ownerId);
    }

    /** Base experience for killing an entity, before any pet share is applied. */
    public double killExperienceFor(EntityType type) {
        ConfigFile main = configs.main();
        double fallback = main.getDouble("progression.experience-sources.default-mob-experience", 10.0);
        // The entity type's name is looked up under per-entity, falling back to
        // default-mob-experience, which is 10 when unset.
        return main.getDouble("progression.experience-sources.per-entity." + type.name(), fallback);
    }

    /**
     * Give a player's active pet its configurable share of experience from a
     * kill the player made.
     */
    public void awardForOwnKill(Player owner, double baseExperience) {
        // The own-kill share is applied here, and award then scales the result again by per-kill.
        award(owner, baseExperience * petKillShare);
    }

    private void fight(Player owner, PetInstance pet, LivingEntity living) {
        PetDefinition definition = registry.get(pet.definitionId());
        if (definition == null || !definition.fights() || !(living instanceof Mob mob)) {
            return;
        }
        BehaviorMode mode = definition.behaviorMode();

        // Drop targets that are no longer valid.
        if (targeting.clearIfInvalid(mob, mode)) {
            return;
        }
        // A pet already locked on to a live, valid target keeps it.
        if (mob.getTarget() != null && mob.getTarget().isValid() && !mob.getTarget().isDead()) {
            return;
        }
        // A summon that never seeks its own fights still defends its owner when
        // something attacks them.
        LivingEntity threat = threatToOwner(owner, definition);
        if (threat == null && mode.seeksTargets()) {
            threat = nearestHostile(owner, living, definition);
        }
        if (threat == null || !targeting.canTarget(mob, threat, mode)) {
            return;
        }
        mob.setTarget(threat);
    }

    /** A mob currently attacking the owner that this pet is allowed to engage. */
    private LivingEntity threatToOwner(Player owner, PetDefinition definition) {
        EntityDamageEvent cause = owner.getLastDamageCause();
        if (!(cause instanceof EntityDamageByEntityEvent damage)) {
            return null;
        }
        // Ignore damage older than a few seconds.
        if (owner.getTicksLived() - owner.getLastDamage() > 200 && owner.getNoDamageTicks() == 0) {
            if (System.currentTimeMillis() - lastOwnerDamage.getOrDefault(owner.getUniqueId(), 0L) > 8_000) {
                return null;
            }
        }
        Entity damager = damage.getDamager();
        // Projectiles are traced back to their shooter, so the pet goes after whoever fired rather
        // than the arrow.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        if (!(damager instanceof LivingEntity attacker) || attacker.isDead()) {
            return null;
        }
        // Distances are compared squared to avoid a square root. An attack range of 6 accepts
        // attackers within 36 squared blocks, which is 6 blocks.
        return attacker.getLocation().distanceSquared(owner.getLocation())
                <= definition.attackRange() * definition.attackRange() ? attacker : null;
    }

    private LivingEntity nearestHostile(Player owner, LivingEntity pet, PetDefinition definition) {
        double range = definition.attackRange();
        Mob best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search box is half as tall as it is wide. Only Monster mobs qualify, so animals,
        // villagers and players are never chosen.
        for (Entity nearby : pet.getNearbyEntities(range, range / 2, range)) {
            if (nearby instanceof Mob mob && !mob.isDead() && mob instanceof Monster) {
                double distance = mob.getLocation().distanceSquared(pet.getLocation());
                if (distance < bestDistance) {
                    best = mob;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Remove every entity that carries the pet stamp for this player, except the
     * entities of the pets still out.
     *
     * <p>Used before spawning so a double activation cannot leave two pets out,
     * and as a safety net when despawning.</p>
     */
    public int removePetEntities(Player player) {
        List<PetInstance> out = activePets(player.getUniqueId());
        return summons.removeStamped(player, record -> record.isPet()
                && out.stream().noneMatch(pet -> record.entityId().equals(pet.entityId())));
    }

    /** True when an entity stamped as this pet of the player is still in their world. */
    private boolean hasPetEntity(Player player, PetInstance pet) {
        return summons.hasStamped(player, record -> pet.definitionId().equals(record.petId()));
    }

    private void despawnEntity(PetInstance pet) {
        UUID id = pet.entityId();
        if (id == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
        // The id is forgotten even when the entity cannot be found, for example in an unloaded
        // chunk, so neither the summon registry nor the instance keeps a stale id.
        summons.forget(id, pet.ownerId());
        pet.entityId(null);
    }

    private void renameEntity(PetInstance pet) {
        if (pet.entityId() == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(pet.entityId());
        PetDefinition definition = registry.get(pet.definitionId());
        if (entity instanceof LivingEntity living && definition != null) {
            renameEntityInternal(living, pet, definition);
        }
    }

    private void renameEntityInternal(LivingEntity entity, PetInstance pet, PetDefinition definition) {
        Component name = messages.parse(
                configs.get("pets.yml").getString("name-format", "<gray>[<white><level></white>] <pet>"),
                Placeholders.create()
                        .withMarkup("pet", pet.hasNickname() ? pet.nickname() : definition.displayName())
                        .with("level", pet.level())
                        .with("owner", Bukkit.getOfflinePlayer(pet.ownerId()).getName() == null ? "?"
                                : Bukkit.getOfflinePlayer(pet.ownerId()).getName())
                        .build());
        entity.customName(name);
        entity.setCustomNameVisible(true);
    }

    // ----------------------------------------------------------------- tick

    private void tick() {
        if (collections.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, List<PetInstance>> entry : collections.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                continue;
            }
            // Tick every summoned pet, not just the first: a player may have several out.
            for (PetInstance pet : entry.getValue()) {
                if (!pet.isActive()) {
                    continue;
                }
                PetDefinition definition = registry.get(pet.definitionId());
                if (definition == null) {
                    continue;
                }
                LivingEntity living = entityOf(pet);
                if (living != null) {
                    fight(player, pet, living);
                }
                // A missing entity skips following and abilities for this pass. They resume on the
                // tick after a new entity exists.
                if (living == null) {
                    // Only respawn when no entity stamped as this pet is left.
                    if (!hasPetEntity(player, pet)) {
                        summonEntity(player, pet);
                    }
                    continue;
                }
                follow(player, living, definition);
                castAbility(player, pet, definition, now);
            }
        }
    }

    private LivingEntity entityOf(PetInstance pet) {
        if (pet.entityId() == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(pet.entityId());
        return entity instanceof LivingEntity living && living.isValid() && !living.isDead() ? living : null;
    }

    /**
     * The pet teleports when it is in another world or beyond teleportDistance. It pathfinds at
     * speed 1.2 only between followDistance and teleportDistance. Living entities that are not a
     * Mob only ever move by teleport.
     */
    private void follow(Player player, LivingEntity living, PetDefinition definition) {
        if (living.getWorld() != player.getWorld()) {
            living.teleport(player.getLocation());
            return;
        }
        double distance = living.getLocation().distance(player.getLocation());
        if (distance > definition.teleportDistance()) {
            living.teleport(player.getLocation());
            return;
        }
        if (distance <= definition.followDistance()) {
            return;
        }
        if (living instanceof Mob mob) {
            mob.getPathfinder().moveTo(player.getLocation(), 1.2);
        }
    }

    private void castAbility(Player player, PetInstance pet, PetDefinition definition, long now) {
        if (!definition.hasAbility()) {
            return;
        }
        // The last cast time is stored per owner and pet, so each active pet keeps its own timer.
        long last = lastAbility.getOrDefault(pet.ownerId(), Map.of()).getOrDefault(pet.definitionId(), 0L);
        // The interval is configured in seconds and compared in milliseconds, so 15 becomes 15
        // 000.
        if (now - last < definition.abilityIntervalSeconds() * 1000L) {
            return;
        }
        SkillDefinition skill = skills.byId(definition.abilitySkillId()).orElse(null);
        LivingEntity living = entityOf(pet);
        if (skill == null || living == null) {
            return;
        }
        // This is recorded only once both a skill and a live entity exist, so a missing skill or
        // entity does not use up the interval.
        lastAbility.computeIfAbsent(pet.ownerId(), id -> new ConcurrentHashMap<>()).put(pet.definitionId(), now);
        // The skill level rises by one every ten pet levels and is clamped to the skill's range.
        // Pet level 25 gives 25 / 10 + 1 = 3, or the skill's maximum if that is lower. Pet levels
        // 1 to 9 give 1.
        int level = Math.max(1, Math.min(skill.maxLevel(), pet.level() / 10 + 1));
        skills.castAsEntity(living, skill, level, skills.variablesFor(level, pet.level()));
    }

    // ------------------------------------------------------------- progression

    /** Experience required to advance from {@code level} to the next one. */
    public double experienceForLevel(PetDefinition definition, int level) {
        double value = ExpressionEvaluator.evaluateOrDefault(definition.experienceCurve(), Map.of("level", (double) level), 0);
        // A formula that fails to evaluate yields 0, and a curve may also produce zero or less.
        // The floor of 1 stops the level-up loop in award from advancing levels at no cost.
        return Math.max(1, value);
    }

    /**
     * Award experience to the player's active pet, levelling it up and evolving
     * it when it reaches its evolution level.
     */
    public void award(Player player, double experience) {
        if (!enabled || experience <= 0) {
            return;
        }
        PetInstance pet = activePet(player.getUniqueId()).orElse(null);
        if (pet == null) {
            return;
        }
        PetDefinition definition = registry.get(pet.definitionId());
        // A pet at its maximum level gains nothing, and the offered experience is not kept for
        // later.
        if (definition == null || pet.level() >= definition.maximumLevel()) {
            return;
        }

        // The amount is scaled by experience.per-kill here, on top of any share the caller
        // applied. From awardForOwnKill with a base of 10, own-kill-share 0.5 and per-kill 2, the
        // pet gains 10 × 0.5 × 2 = 10.
        pet.addExperience(experience * experiencePerKill);
        int before = pet.level();
        boolean evolved = false;
        // Each pass pays the cost of the current level and moves up one, so one award can span
        // several levels. With a curve of "level * 100", a level-3 pet holding 350 experience pays
        // 300, reaches level 4 with 50 left, and stops there because level 4 costs 400. The loop
        // always ends because experienceForLevel never returns less than 1.
        while (pet.level() < definition.maximumLevel()
                && pet.experience() >= experienceForLevel(definition, pet.level())) {
            pet.experience(pet.experience() - experienceForLevel(definition, pet.level()));
            pet.level(pet.level() + 1);
        }
        // Saving, renaming, recalculating and the level-up event only happen when at least one
        // level was gained.
        if (pet.level() > before) {
            if (definition.evolvesAt(pet.level()) && registry.containsKey(definition.evolvesInto())) {
                evolved = evolve(player, pet, definition);
            }
            // An evolved pet was deleted and its successor saved by evolve.
            if (!evolved) {
                persist(pet);
            }
            renameEntity(pet);
            recalculate(player);
            Bukkit.getPluginManager().callEvent(new PetLevelUpEvent(player, pet, before, evolved));
            messages.send(player, evolved ? "pet.evolved" : "pet.level-up", Placeholders.create()
                    .withMarkup("pet", displayNameOf(pet))
                    .with("level", pet.level()).build());
            Sounds.play(player, configs.get("pets.yml").getString("level-sound",
                    "entity.player.levelup"), 0.6f, 1.6f);
        }
    }

    private boolean evolve(Player player, PetInstance pet, PetDefinition definition) {
        PetDefinition target = registry.get(definition.evolvesInto());
        if (target == null) {
            return false;
        }
        // Never grant a species twice nor shrink it: if the evolved pet is already
        // owned, top that one up to the new level and consume this one.
        PetInstance existing = petOf(player.getUniqueId(), target.id()).orElse(null);
        // Both branches report an evolution, even when the already-owned pet keeps its higher
        // level.
        if (existing != null) {
            // The kept pet's level only ever rises. Its experience is copied only when the level
            // is raised.
            boolean raised = pet.level() > existing.level();
            if (raised) {
                existing.level(pet.level());
                existing.experience(pet.experience());
            }
            despawnEntity(pet);
            collections.getOrDefault(player.getUniqueId(), new ArrayList<>()).remove(pet);
            UUID ownerId = player.getUniqueId();
            String consumed = pet.definitionId();
            tasks.async(() -> {
                try {
                    repository.delete(ownerId, consumed);
                } catch (SQLException exception) {
                    plugin.getLogger().log(Level.WARNING, "Unable to remove a merged pet", exception);
                }
            });
            persist(existing);
            debug(() -> "Merged " + consumed + " into already-owned " + target.id()
                    + " for " + player.getName()
                    + (raised ? " (level raised)" : " (level kept)"));
            return true;
        }
        List<PetInstance> collection = collections.computeIfAbsent(player.getUniqueId(), id -> new ArrayList<>());
        PetInstance evolved = new PetInstance(player.getUniqueId(), target.id(), pet.level(), pet.experience());
        evolved.nickname(pet.nickname());
        // The evolved pet takes the old one's place as active, carrying its level, experience and
        // nickname.
        evolved.active(true);
        // The old entity is removed before the instance leaves the collection, because nothing
        // tracks it afterwards.
        despawnEntity(pet);
        collection.remove(pet);
        collection.add(evolved);
        UUID ownerId = player.getUniqueId();
        String oldId = pet.definitionId();
        tasks.async(() -> {
            try {
                repository.delete(ownerId, oldId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to remove a pre-evolution pet", exception);
            }
        });
        persistActive(ownerId, evolved);
        // The evolved pet spawns directly, without the summon cooldown or the summon event.
        summonEntity(player, evolved);
        return true;
    }

    // --------------------------------------------------------------- stats

    /**
     * Contribute the active pets' bonuses whenever a profile is recalculated.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onStatsRecalculated(StatsRecalculatedEvent event) {
        PlayerProfile profile = event.profile();
        StatContainer target = profile.stats();
        // Strip every pet modifier first, then re-apply the full active set in one
        // pass.
        target.removeSource(ModifierSource.PET);
        if (!enabled) {
            return;
        }
        for (PetInstance pet : activePets(profile.uniqueId())) {
            contribute(target, profile, pet);
        }
    }

    private void contribute(StatContainer target, PlayerProfile profile, PetInstance pet) {
        PetDefinition definition = registry.get(pet.definitionId());
        if (definition == null) {
            return;
        }
        // These are the only variables that bonus and multiplier formulas can use.
        Map<String, Double> variables = Map.of(
                "level", (double) pet.level(),
                "player_level", (double) profile.level(),
                "max_level", (double) definition.maximumLevel());
        String label = definition.displayName();
        definition.bonuses().forEach((stat, formula) -> {
            double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0);
            // A zero result is left out, so a pet with no bonus at its level adds no empty
            // modifier. For example, "level * 0.5" at level 8 adds 4.
            if (value != 0) {
                target.add(StatModifier.add(stat, ModifierSource.PET, value, label));
            }
        });
        definition.multipliers().forEach((stat, formula) -> {
            double value = ExpressionEvaluator.evaluateOrDefault(formula, variables, 0);
            if (value != 0) {
                target.add(StatModifier.multiplyTotal(stat, ModifierSource.PET, value, label));
            }
        });
    }

    private void recalculate(Player player) {
        profiles.find(player).ifPresent(stats::recalculate);
    }

    // ---------------------------------------------------------------- helpers

    /** Human-readable progress towards the next level. */
    public String progressOf(PetInstance pet) {
        PetDefinition definition = registry.get(pet.definitionId());
        if (definition == null || pet.level() >= definition.maximumLevel()) {
            return "MAX";
        }
        return Numbers.compact(pet.experience()) + "/" + Numbers.compact(experienceForLevel(definition, pet.level()));
    }

    public String displayNameOf(PetInstance pet) {
        if (pet.hasNickname()) {
            return pet.nickname();
        }
        PetDefinition definition = registry.get(pet.definitionId());
        return definition == null ? pet.definitionId() : definition.displayName();
    }

    public int maximumOwned() {
        return maximumOwned;
    }

    // ------------------------------------------------------------- persistence

    private void persist(PetInstance pet) {
        tasks.async(() -> {
            try {
                repository.save(pet);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to save a pet", exception);
            }
        });
    }

    /**
     * Clear the owner's stored active flags and save the pets that are now
     * active: just {@code pet} with a single-pet cap, otherwise every active pet.
     */
    private void persistActive(UUID ownerId, PetInstance pet) {
        // With a cap of one, only the summoned pet keeps a stored active flag, so the next load
        // brings back exactly that pet.
        boolean singlePetCap = (maximumActive <= 1);
        // The list is taken on the calling thread. The async task reads only this snapshot and the
        // given pet.
        List<PetInstance> snapshot = singlePetCap ? List.of(pet) : activePets(ownerId);
        tasks.async(() -> {
            try {
                if (singlePetCap) {
                    // Clearing comes first, so any pet not saved in this batch is stored as
                    // inactive.
                    repository.clearActive(ownerId);
                    repository.save(pet);
                } else {
                    repository.clearActive(ownerId);
                    for (PetInstance current : snapshot) {
                        repository.save(current);
                    }
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to save the active pet", exception);
            }
        });
    }

    // ---------------------------------------------------------------- feedback

    private Result notify(Player player, Result result, PetDefinition definition) {
        String key = switch (result) {
            // OK sends no message. Every refusal maps to its own message key.
            case OK -> null;
            case DISABLED -> "pet.disabled";
            case UNKNOWN_PET -> "pet.unknown";
            case ALREADY_OWNED -> "pet.already-owned";
            case NOT_OWNED -> "pet.not-owned";
            case ALREADY_ACTIVE -> "pet.already-active";
            case NOT_ACTIVE -> "pet.not-active";
            case CANCELLED -> "pet.cancelled";
            case COLLECTION_FULL -> "pet.collection-full";
            case NAME_INVALID -> "pet.name-invalid";
            case TOO_MANY_ACTIVE -> "pet.too-many-active";
            case ON_COOLDOWN -> "pet.on-cooldown";
            case NOT_FOR_SALE -> "pet.not-for-sale";
            case NO_ECONOMY -> "pet.no-economy";
            case CANNOT_AFFORD -> "pet.cannot-afford";
            case LEVEL_TOO_LOW -> "pet.level-too-low";
            case NO_PERMISSION -> "pet.no-permission";
        };
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                    .withMarkup("pet", definition == null ? "" : definition.displayName())
                    .with("maximum", maximumOwned)
                    .with("price", economy.format(definition == null ? 0 : definition.price()))
                    .with("level", definition == null ? 1 : definition.requiredLevel())
                    .with("active", activeCount(player.getUniqueId()))
                    .with("max_active", maximumActive)
                    .with("seconds", String.format(Locale.ROOT, "%.1f", summonCooldownRemaining(player.getUniqueId()) / 1000.0))
                    .build());
        }
        return result;
    }

    @Override
    public void stop() {
        // Listeners and the tick are stopped first, so nothing acts on the pets while they are
        // despawned, saved and cleared.
        HandlerList.unregisterAll(this);
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Saves run on the calling thread instead of through tasks.async, so every write has
        // finished before stop returns.
        collections.forEach((ownerId, pets) -> {
            pets.forEach(this::despawnEntity);
            try {
                repository.saveAll(ownerId, pets);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to save pets on shutdown", exception);
            }
        });
        collections.clear();
        lastAbility.clear();
        lastOwnerDamage.clear();
        summonCooldowns.clear();
        registry.clear();
    }
}
