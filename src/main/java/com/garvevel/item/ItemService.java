/*
 * Loads item definitions and rarity settings from items.yml into in-memory maps, builds items
 * through the generator, and adds stat modifiers from equipped items. start() must run first: it
 * loads configuration and then registers the listener, while stop() unregisters it and empties
 * both maps. On each StatsRecalculatedEvent the profile's EQUIPMENT modifiers are cleared and then
 * rebuilt from the player's armor, hands and accessories. Runes are looked up in the same registry
 * as other items, and their stats are summed into a separate modifier per item.
 */
package com.garvevel.item;

import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Owns the item definition registry and handles creating, inspecting, and
 * contributing equipped items to a profile's stats.
 *
 * <p>Stat contribution listens for {@link StatsRecalculatedEvent}.</p>
 */
public final class ItemService implements Service, Reloadable, Listener {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final ItemKeys keys;
    private final LoreRenderer lore;
    private final ItemGenerator generator;
    private final EquipmentService equipment;
    /**
     * Keyed by definition id in config order, so all() and ids() follow the file; byId lower-cases
     * its argument, so an entry stored under a mixed-case id cannot be found through it.
     */
    private final Map<String, ItemDefinition> registry = new LinkedHashMap<>();
    /**
     * After reload this holds every tier, because loadRarities writes each tier from config or
     * from its defaults.
     */
    private final Map<RarityTier, RaritySettings> rarities = new EnumMap<>(RarityTier.class);
    private final ItemDefinitionLoader loader;
    /**
     * These three values are the defaults until reload reads items.yml, which falls back to the
     * same values.
     */
    private boolean enforceLevelRequirement = true;
    private boolean enforceClassRequirement = true;
    private double upgradeStatBonusPerLevel = 0.08;

    public ItemService(Plugin plugin, ConfigService configs, MessageService messages,
                       ItemKeys keys, EquipmentService equipment) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.keys = keys;
        this.equipment = equipment;
        this.lore = new LoreRenderer(configs, messages, keys);
        // The generator receives the same lore renderer that refresh uses, so newly created and
        // refreshed items render their lore the same way.
        this.generator = new ItemGenerator(messages, keys, lore);
        this.loader = new ItemDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
        // Loading before registering means the registry is already filled when the first event
        // arrives.
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        // Clearing first means that definitions removed or disabled in the file do not survive a
        // reload.
        registry.clear();
        rarities.clear();
        ConfigFile config = configs.get("items.yml");
        enforceLevelRequirement = config.getBoolean("settings.enforce-level-requirement", true);
        enforceClassRequirement = config.getBoolean("settings.enforce-class-requirement", true);
        upgradeStatBonusPerLevel = config.getDouble("settings.upgrade-stat-bonus-per-level", 0.08);

        loadRarities(config);

        ConfigurationSection section = config.section("items");
        for (String id : section.getKeys(false)) {
            ItemDefinition definition =
                    loader.load(id, section.getConfigurationSection(id));
            // Null or disabled definitions are skipped; if two entries share an id, the later one
            // replaces the earlier.
            if (definition != null && definition.enabled()) {
                registry.put(definition.id(), definition);
            }
        }
        plugin.getLogger().info("Loaded " + registry.size() + " item definition(s) across "
                + rarities.size() + " rarity tier(s).");
    }

    private void loadRarities(ConfigFile config) {
        ConfigurationSection section = config.section("rarities");
        for (RarityTier tier : RarityTier.values()) {
            ConfigurationSection entry = section.getConfigurationSection(tier.id());
            // A missing tier section falls back to the built-in defaults for that tier.
            if (entry == null) {
                rarities.put(tier, RaritySettings.defaults(tier));
            } else {
                rarities.put(tier, new RaritySettings(
                        tier,
                    entry.getString("display-name", tier.defaultName()),
                        entry.getString("color", tier.defaultColor()),
                        entry.getDouble("stat-multiplier", tier.defaultMultiplier()),
                        Math.max(0, entry.getInt("sockets", tier.defaultSockets())),
                        Math.max(0, entry.getInt("max-upgrade-level", tier.defaultMaxUpgrade())),
                        Math.max(0, entry.getInt("weight", tier.defaultWeight())),
                        entry.getBoolean("glow", tier.defaultGlow())));
            }
        }
    }

    public Optional<ItemDefinition> byId(String id) {
        return id == null ? Optional.empty()
                : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<ItemDefinition> all() {
        return List.copyOf(registry.values());
    }

    public List<String> ids() {
        return List.copyOf(registry.keySet());
    }

    public List<ItemDefinition> byCategory(ItemCategory category) {
        List<ItemDefinition> found = new ArrayList<>();
        for (ItemDefinition definition : registry.values()) {
            if (definition.category() == category) {
                found.add(definition);
            }
        }
        return found;
    }

    public RaritySettings settingsFor(RarityTier tier) {
        // The default covers calls made before reload or after stop has emptied the map.
        return rarities.getOrDefault(tier, RaritySettings.defaults(tier));
    }

    public Map<RarityTier, RaritySettings> rarities() {
        // Returns an immutable snapshot, so later reloads do not change a map that a caller
        // already holds.
        return Map.copyOf(rarities);
    }

    public ItemKeys keys() {
        return keys;
    }

    public LoreRenderer lore() {
        return lore;
    }

    public ItemGenerator generator() {
        return generator;
    }

    /** Fractional stat bonus an item gains per upgrade level. */
    public double upgradeStatBonusPerLevel() {
        return upgradeStatBonusPerLevel;
    }

    // ------------------------------------------------------------------
    // Creation helpers
    // ------------------------------------------------------------------

    public Optional<ItemStack> create(String definitionId, int amount) {
        // An unknown id yields an empty result and the generator is not called; this overload
        // leaves the choice of rarity to the generator.
        return byId(definitionId).map(definition -> generator.create(definition, rarities, amount));
    }

    public Optional<ItemStack> create(String definitionId, RarityTier rarity, int amount) {
        // Each call uses a fresh random seed.
        return byId(definitionId).map(definition ->
                generator.create(definition, rarity, rarities, amount,
                        ThreadLocalRandom.current().nextLong()));
    }

    public Optional<ItemStack> createRandom(String definitionId, double luck, int amount) {
        return byId(definitionId).map(definition ->
                generator.createRandom(definition, rarities, luck, amount));
    }

    /**
     * Re-renders an already-built item after its persistent data has been edited
     * through {@link ItemInstance}, so the visible lore matches the PDC.
     */
    public void refresh(ItemStack stack) {
        // Does nothing when the stack is not a plugin item or its definition is no longer
        // registered.
        ItemInstance.of(stack, keys).ifPresent(instance ->
                byId(instance.definitionId()).ifPresent(definition ->
                        lore.render(stack, definition, instance,
                                settingsFor(instance.rarity()), socketStats(instance))));
    }

    public Optional<ItemInstance> inspect(ItemStack stack) {
        return ItemInstance.of(stack, keys);
    }

    // ------------------------------------------------------------------
    // Stat contribution - listens for recalculation and feeds equipment
    // modifiers into the profile's StatContainer.
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL)
    public void onStatsRecalculated(StatsRecalculatedEvent event) {
        PlayerProfile profile = event.profile();
        StatContainer container = profile.stats();
        // The old modifiers are removed before the online check, so an offline player ends up with
        // no equipment modifiers instead of stale ones.
        container.removeSource(ModifierSource.EQUIPMENT);
        Player player = Bukkit.getPlayer(profile.uniqueId());
        if (player == null || !player.isOnline()) {
            return;
        }
        for (ItemStack stack : equippedItems(player, profile)) {
            contribute(profile, container, stack);
        }
    }

    /**
     * Every item currently equipped by a player: worn armor, hands, and the
     * custom equipment slots.
     */
    public List<ItemStack> equippedItems(Player player, PlayerProfile profile) {
        List<ItemStack> equipped = new ArrayList<>(10);
        PlayerInventory inventory = player.getInventory();
        // Empty armor slots can come back as null or air, and both are skipped.
        for (ItemStack armor : inventory.getArmorContents()) {
            if (armor != null && !armor.getType().isAir()) {
                equipped.add(armor);
            }
        }
        addIfPresent(equipped, inventory.getItemInMainHand());
        addIfPresent(equipped, inventory.getItemInOffHand());
        // Accessories are added unfiltered; contribute skips anything that ItemInstance.of
        // rejects, including null and air.
        equipped.addAll(equipment.accessoriesOf(profile));
        return equipped;
    }

    private void addIfPresent(List<ItemStack> target, ItemStack stack) {
        if (stack != null && !stack.getType().isAir()) {
            target.add(stack);
        }
    }

    private void contribute(PlayerProfile profile, StatContainer container, ItemStack stack) {
        ItemInstance instance = ItemInstance.of(stack, keys).orElse(null);
        if (instance == null) {
            return;
        }
        ItemDefinition definition = byId(instance.definitionId()).orElse(null);
        // An item whose definition has been removed, or whose category does not contribute stats,
        // adds nothing.
        if (definition == null || !definition.category().contributesStats()) {
            return;
        }
        // An item the profile cannot use adds nothing at all, including its rune stats.
        if (!canUse(profile, instance, definition)) {
            return;
        }

        String label = definition.displayName();
        // For example, upgrade level 3 at 0.08 per level gives a factor of 1.24, so a stat of 10
        // becomes 12.4.
        double upgradeBonus = 1.0 + instance.upgradeLevel() * upgradeStatBonusPerLevel;
        instance.stats().forEach((stat, value) -> {
            double scaled = value * upgradeBonus;
            // Zero values are skipped, so no empty modifiers are added.
            if (scaled != 0.0) {
                container.add(StatModifier.add(stat, ModifierSource.EQUIPMENT, scaled, label));
            }
        });
        // Rune stats are not scaled by upgrade level and carry a separate "(Runes)" label.
        socketStats(instance).forEach((stat, value) -> {
            if (value != 0.0) {
                container.add(StatModifier.add(stat, ModifierSource.EQUIPMENT, value, label + " (Runes)"));
            }
        });
    }

    /** Sum of every rune socketed into {@code instance}. */
    public Map<Stat, Double> socketStats(ItemInstance instance) {
        Map<Stat, Double> totals = new EnumMap<>(Stat.class);
        // Empty sockets and unknown rune ids are skipped; placing the same rune twice counts it
        // twice.
        for (String runeId : instance.sockets()) {
            if (runeId.isBlank()) {
                continue;
            }
            // The lookup is exact, with no lower-casing; insertRune stores ids in lower case.
            ItemDefinition rune = registry.get(runeId);
            if (rune == null) {
                continue;
            }
            rune.fixedStats().forEach((stat, value) -> totals.merge(stat, value, Double::sum));
            // A ranged stat adds its midpoint, so each rune always contributes the same amount;
            // for example, two runes with a fixed +5 give a total of 10.
            rune.statRanges().forEach((stat, range) -> totals.merge(stat, range.midpoint(), Double::sum));
        }
        return totals;
    }

    /** Whether the profile meets the item's level and class requirements. */
    public boolean canUse(PlayerProfile profile, ItemInstance instance, ItemDefinition definition) {
        // itemLevel reads as 1 when the key is absent, so such an item is blocked only for
        // profiles below level 1.
        if (enforceLevelRequirement && profile.level() < instance.itemLevel()) {
            return false;
        }
        // Each check can be turned off separately in items.yml settings.
        if (enforceClassRequirement && !definition.isAvailableTo(profile.classId())) {
            return false;
        }
        return true;
    }

    /** Whether level requirements are enforced. */
    public boolean enforcesLevelRequirement() {
        return enforceLevelRequirement;
    }

    public boolean enforcesClassRequirement() {
        return enforceClassRequirement;
    }

    public MessageService messages() {
        return messages;
    }

    @Override
    public void stop() {
        // Unregistering keeps a later start() from registering this listener a second time.
        HandlerList.unregisterAll(this);
        registry.clear();
        rarities.clear();
    }
}
