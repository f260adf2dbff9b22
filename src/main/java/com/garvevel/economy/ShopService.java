/*
 * Loads shop definitions from economy.yml into an in-memory registry, tracks remaining stock per
 * limited entry, and runs purchases and sales between a player's inventory and the Vault economy.
 * reload() rebuilds the registry, the stock counters and the restock deadlines together, and
 * start() calls it once before scheduling applyRestocks on a repeating timer. buy() and sell()
 * follow the same chain: economy availability, entry flags, the canUse gate, a quantity check,
 * then a ShopTransactionEvent whose price listeners may change, and only then inventory and money
 * changes. Each failure passes through notify(), which sends the message chosen by messageKeyFor()
 * and returns the reason.
 */
package com.garvevel.economy;

import com.garvevel.api.event.ShopTransactionEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Sounds;
import com.garvevel.hook.VaultHook;
import com.garvevel.item.ItemInstance;
import com.garvevel.item.ItemService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Owns every configured shop and the buy/sell engine.
 *
 * <h2>Access levels</h2>
 * A player can use a shop or an individual entry only when they meet both its
 * permission (if any) and its required level. Levels are read from
 * {@link ProfileService}; players without a loaded profile are refused.
 *
 * <h2>Transactions</h2>
 * Every purchase and sale fires a cancellable
 * {@link com.garvevel.api.event.ShopTransactionEvent}. The final price is read
 * back from the event so listeners can apply discounts or surcharges. Money is
 * withdrawn only after the inventory space check has passed.
 *
 * <h2>Stock</h2>
 * Limited entries keep a counter that decrements on purchase. Restocking entries
 * regain their maximum from a background timer once their restock interval has
 * passed.
 */
public final class ShopService implements Service, Reloadable {

    /** Why an interaction succeeded or what stopped it. */
    public enum Access {
        /**
         * ALLOWED is the only success value, and messageKeyFor maps it to null so notify stays
         * silent for it.
         */
        ALLOWED,
        UNKNOWN_SHOP,
        NO_PERMISSION,
        LEVEL_TOO_LOW,
        OUT_OF_STOCK,
        NOT_PURCHASABLE,
        NOT_SELLABLE,
        CANNOT_AFFORD,
        INVENTORY_FULL,
        NOT_ENOUGH_ITEMS,
        NO_ECONOMY
    }

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final ItemService items;
    private final VaultHook economy;

    /**
     * Keyed by each definition's normalised id; the LinkedHashMap keeps config order, so all() and
     * ids() list shops in the order they were loaded.
     */
    private final Map<String, ShopDefinition> registry = new LinkedHashMap<>();
    /**
     * Holds remaining counts only for limited entries, under "shopId/entryId" keys from stockKey;
     * unlimited entries never get a key here.
     */
    private final Map<String, Integer> stock = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time at which applyRestocks refills an entry; only restocking entries get
     * a deadline.
     */
    private final Map<String, Long> nextRestock = new ConcurrentHashMap<>();
    private final ShopDefinitionLoader loader;

    private String purchaseSound = "entity.experience_orb.pickup";
    private String saleSound = "block.note_block.pling";

    public ShopService(Plugin plugin, ConfigService configs, MessageService messages,
                       TaskService tasks, ProfileService profiles, ItemService items, VaultHook economy) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.items = items;
        this.economy = economy;
        this.loader = new ShopDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
        reload();
        // Minecraft runs 20 ticks per second, so the timer first fires after 600 ticks (30
        // seconds) and then every 600 ticks. A due restock can therefore land up to 30 seconds
        // after its deadline.
        tasks.timer(this::applyRestocks, 20L * 30L, 20L * 30L);
    }

    @Override
    public void reload() {
        // All three maps are cleared before loading, so every reload resets limited entries to
        // full stock and drops shops removed from the config.
        registry.clear();
        stock.clear();
        nextRestock.clear();
        ConfigFile file = configs.get("economy.yml");
        purchaseSound = file.getString("shops.purchase-sound", "entity.experience_orb.pickup");
        saleSound = file.getString("shops.sale-sound", "block.note_block.pling");
        // The item service's ids are copied into a set and passed to the loader alongside every
        // shop section.
        Set<String> knownItems = new HashSet<>(items.ids());

        ConfigurationSection shops = file.section("shops.list");
        for (String key : shops.getKeys(false)) {
            ShopDefinition definition = loader.load(key, shops.getConfigurationSection(key), knownItems);
            // Sections the loader returns null for and shops marked disabled never enter the
            // registry or the stock maps.
            if (definition == null || !definition.enabled()) {
                continue;
            }
            registry.put(definition.normalisedId(), definition);
            seedStock(definition);
        }
        plugin.getLogger().info("Loaded " + registry.size() + " shop(s).");
    }

    private void seedStock(ShopDefinition definition) {
        for (ShopEntry entry : definition.entries()) {
            if (entry.isUnlimited()) {
                continue;
            }
            // Each limited entry starts at its configured full stock.
            stock.put(stockKey(definition, entry), entry.stock());
            if (entry.restocks()) {
                // The first deadline counts from load time; for example, restockSeconds 300 gives
                // now + 300000 ms.
                nextRestock.put(stockKey(definition, entry),
                        System.currentTimeMillis() + entry.restockSeconds() * 1000L);
            }
        }
    }

    private String stockKey(ShopDefinition shop, ShopEntry entry) {
        // Combines shop and entry ids, e.g. "blacksmith/iron_sword", so equal entry ids in
        // different shops keep separate counters.
        return shop.normalisedId() + "/" + entry.id();
    }

    // ---------------------------------------------------------------- registry

    public Optional<ShopDefinition> byId(String id) {
        // A null id yields an empty result instead of failing, and the query is lowercased with
        // Locale.ROOT before the lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(registry.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<ShopDefinition> all() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the registry
        // through it.
        return List.copyOf(registry.values());
    }

    public List<String> ids() {
        return List.copyOf(registry.keySet());
    }

    public VaultHook economy() {
        return economy;
    }

    public ItemService items() {
        return items;
    }

    /** @return remaining stock, or {@code -1} for an unlimited entry */
    public int stockOf(ShopDefinition shop, ShopEntry entry) {
        // The -1 sentinel lets buy() tell unlimited entries apart with a remaining >= 0 test.
        if (entry.isUnlimited()) {
            return -1;
        }
        // A limited entry with no counter reads as 0 and is treated as sold out.
        return stock.getOrDefault(stockKey(shop, entry), 0);
    }

    private void applyRestocks() {
        long now = System.currentTimeMillis();
        for (ShopDefinition shop : registry.values()) {
            for (ShopEntry entry : shop.entries()) {
                if (!entry.restocks()) {
                    continue;
                }
                String key = stockKey(shop, entry);
                Long due = nextRestock.get(key);
                // Entries with no seeded deadline are skipped. The next deadline counts from this
                // run rather than from the old due time.
                if (due != null && due <= now) {
                    stock.put(key, entry.stock());
                    nextRestock.put(key, now + entry.restockSeconds() * 1000L);
                }
            }
        }
    }

    // ------------------------------------------------------------------ access

    public Access canOpen(Player player, ShopDefinition shop) {
        // Checks run in order: missing or disabled shop, then permission, then level. A player
        // without a loaded profile gets LEVEL_TOO_LOW rather than a separate reason.
        if (shop == null || !shop.enabled()) {
            return Access.UNKNOWN_SHOP;
        }
        if (shop.requiresPermission() && !player.hasPermission(shop.permission())) {
            return Access.NO_PERMISSION;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        return profile != null && profile.level() >= shop.requiredLevel() ? Access.ALLOWED : Access.LEVEL_TOO_LOW;
    }

    public Access canUse(Player player, ShopDefinition shop, ShopEntry entry) {
        // Checks only the entry's own permission and level; the shop-wide checks in canOpen are
        // not repeated here.
        if (entry.requiresPermission() && !player.hasPermission(entry.permission())) {
            return Access.NO_PERMISSION;
        }
        PlayerProfile profile = profiles.find(player).orElse(null);
        return profile != null && profile.level() >= entry.requiredLevel() ? Access.ALLOWED : Access.LEVEL_TOO_LOW;
    }

    // ----------------------------------------------------------- transactions

    /**
     * Buys {@code units} of {@code entry}, moving money and items.
     *
     * @return {@link Access#ALLOWED} on success, otherwise the reason it failed
     */
    public Access buy(Player player, ShopDefinition shop, ShopEntry entry, int units) {
        if (!economy.isAvailable()) {
            return notify(player, Access.NO_ECONOMY, shop, entry, 0);
        }
        if (!entry.canBuy()) {
            return notify(player, Access.NOT_PURCHASABLE, shop, entry, 0);
        }
        Access gate = canUse(player, shop, entry);
        if (gate != Access.ALLOWED) {
            return notify(player, gate, shop, entry, 0);
        }
        // Zero or negative unit counts are treated as one unit.
        int quantity = Math.max(1, units);
        int remaining = stockOf(shop, entry);
        // For example, 3 left and 5 requested gives OUT_OF_STOCK; an unlimited entry reads -1 and
        // skips this check.
        if (remaining >= 0 && remaining < quantity) {
            return notify(player, Access.OUT_OF_STOCK, shop, entry, 0);
        }

        double unitPrice = shop.buyPriceOf(entry);
        ShopTransactionEvent event = new ShopTransactionEvent(player, shop, entry,
                ShopTransactionEvent.Kind.BUY, quantity, unitPrice * quantity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A cancelled event returns without sending any message.
            return Access.NOT_PURCHASABLE;
        }

        // Goods are built before any money moves. The list is empty when the material name is not
        // recognised or item creation yields nothing, and the purchase is then refused.
        List<ItemStack> goods = build(entry, quantity);
        if (goods.isEmpty()) {
            return notify(player, Access.NOT_PURCHASABLE, shop, entry, 0);
        }
        if (!hasRoomFor(player, goods)) {
            return notify(player, Access.INVENTORY_FULL, shop, entry, event.price());
        }
        // Withdrawal happens only after the room check, so a full inventory never costs money. A
        // price of zero or less skips the economy call.
        if (event.price() > 0 && !economy.withdraw(player, event.price())) {
            return notify(player, Access.CANNOT_AFFORD, shop, entry, event.price());
        }

        // Leftovers from addItem are not handled here; the hasRoomFor check above is what keeps
        // items from being lost.
        goods.forEach(good -> player.getInventory().addItem(good));
        if (remaining >= 0) {
            // The new count uses the value read before the event, e.g. 10 remaining minus 4 bought
            // stores 6.
            stock.put(stockKey(shop, entry), remaining - quantity);
        }
        Sounds.play(player, purchaseSound, 0.8f, 1.3f);
        messages.send(player, "shop.bought", placeholders(shop, entry, quantity, event.price()));
        return Access.ALLOWED;
    }

    /**
     * Sells {@code units} worth of {@code entry}'s item out of the player's
     * inventory for a payout set by the shop's sell price.
     */
    public Access sell(Player player, ShopDefinition shop, ShopEntry entry, int units) {
        if (!economy.isAvailable()) {
            return notify(player, Access.NO_ECONOMY, shop, entry, 0);
        }
        if (!shop.allowSelling() || !entry.canSell()) {
            return notify(player, Access.NOT_SELLABLE, shop, entry, 0);
        }
        Access gate = canUse(player, shop, entry);
        if (gate != Access.ALLOWED) {
            return notify(player, gate, shop, entry, 0);
        }
        int quantity = Math.max(1, units);
        // Counts raw items, not units: an entry amount of 16 sold 3 times needs 48 matching items.
        int needed = entry.amount() * quantity;
        if (countMatching(player, entry) < needed) {
            return notify(player, Access.NOT_ENOUGH_ITEMS, shop, entry, 0);
        }

        double unitPrice = shop.sellPriceOf(entry);
        ShopTransactionEvent event = new ShopTransactionEvent(player, shop, entry,
                ShopTransactionEvent.Kind.SELL, quantity, unitPrice * quantity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Access.NOT_SELLABLE;
        }
        // removeMatching counts again, so items that left the inventory during event handling give
        // NOT_ENOUGH_ITEMS before any payout.
        if (!removeMatching(player, entry, needed)) {
            return notify(player, Access.NOT_ENOUGH_ITEMS, shop, entry, 0);
        }
        if (event.price() > 0) {
            economy.deposit(player, event.price());
        }
        Sounds.play(player, saleSound, 0.8f, 1.6f);
        messages.send(player, "shop.sold", placeholders(shop, entry, quantity, event.price()));
        return Access.ALLOWED;
    }

    /** Expands one entry into real {@link ItemStack}s for the requested quantity. */
    public List<ItemStack> build(ShopEntry entry, int units) {
        List<ItemStack> goods = new ArrayList<>();
        // For example, an amount of 8 bought 3 times gives 24 items.
        int total = entry.amount() * Math.max(1, units);
        if (entry.isRpgItem()) {
            // RPG items are created one at a time as single stacks; a forced rarity selects the
            // create overload that takes it, and failed creations are simply left out.
            for (int i = 0; i < total; i++) {
                Optional<ItemStack> created = entry.forcedRarity() == null
                        ? items.create(entry.itemId(), 1)
                        : items.create(entry.itemId(), entry.forcedRarity(), 1);
                created.ifPresent(goods::add);
            }
            return goods;
        }
        Material material = Material.matchMaterial(entry.materialName());
        if (material == null) {
            return goods;
        }
        int remaining = total;
        while (remaining > 0) {
            // Splits the total by the material's max stack size: 100 of a 64-stack material gives
            // stacks of 64 and 36.
            int chunk = Math.min(material.getMaxStackSize(), remaining);
            goods.add(new ItemStack(material, chunk));
            remaining -= chunk;
        }
        return goods;
    }

    /** Whether every stack in {@code goods} would fully fit in {@code player}'s inventory. */
    public boolean hasRoomFor(Player player, List<ItemStack> goods) {
        // The fit test works on clones in a scratch inventory, so the player's real inventory is
        // never changed by it.
        ItemStack[] snapshot = player.getInventory().getStorageContents();
        ItemStack[] simulated = new ItemStack[snapshot.length];
        for (int i = 0; i < snapshot.length; i++) {
            simulated[i] = snapshot[i] == null ? null : snapshot[i].clone();
        }
        // The scratch inventory holds at most 36 slots, and any storage slots beyond that are cut
        // off before the contents are copied in.
        Inventory scratch = Bukkit.createInventory(null, simulated.length >= 36 ? 36 : simulated.length);
        scratch.setContents(simulated.length > scratch.getSize()
                ? Arrays.copyOf(simulated, scratch.getSize()) : simulated);
        for (ItemStack good : goods) {
            // Goods are added one after another, so earlier stacks take up space in later checks;
            // any leftover means the full set does not fit.
            Map<Integer, ItemStack> leftover = scratch.addItem(good.clone());
            if (!leftover.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int countMatching(Player player, ShopEntry entry) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (matches(entry, stack)) {
                // Sums stack amounts, so two matching stacks of 40 and 24 count as 64.
                total += stack.getAmount();
            }
        }
        return total;
    }

    public boolean removeMatching(Player player, ShopEntry entry, int wanted) {
        // Counting first means the inventory is only rewritten when the full amount can be taken.
        if (countMatching(player, entry) < wanted) {
            return false;
        }
        int remaining = wanted;
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (!matches(entry, stack)) {
                continue;
            }
            int take = Math.min(stack.getAmount(), remaining);
            remaining -= take;
            // A stack that is fully used empties its slot; otherwise only its amount is lowered on
            // the array copy.
            if (take >= stack.getAmount()) {
                contents[i] = null;
            } else {
                stack.setAmount(stack.getAmount() - take);
            }
        }
        // The edited array is written back in a single call to update the player's inventory.
        player.getInventory().setStorageContents(contents);
        return remaining == 0;
    }

    public boolean matches(ShopEntry entry, ItemStack stack) {
        // Null slots and air never match any entry.
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        Optional<ItemInstance> instance = items.inspect(stack);
        if (entry.isRpgItem()) {
            // RPG entries match by the inspected definition id, ignoring case.
            return instance.map(i -> i.definitionId().equalsIgnoreCase(entry.itemId())).orElse(false);
        }
        // Plain material entries reject anything the item service recognises, so an RPG item built
        // on the same material is never taken as vanilla goods.
        return instance.isEmpty() && stack.getType().name().equalsIgnoreCase(entry.materialName());
    }

    // ----------------------------------------------------------------- helpers

    private Access notify(Player player, Access result, ShopDefinition shop, ShopEntry entry, double price) {
        String key = messageKeyFor(result);
        if (key != null) {
            // Failure messages are always built with one unit, whatever quantity was requested.
            messages.send(player, key, placeholders(shop, entry, 1, price));
        }
        return result;
    }

    public String messageKeyFor(Access result) {
        return switch (result) {
            case ALLOWED -> null;
            case UNKNOWN_SHOP -> "shop.unknown";
            case NO_PERMISSION -> "shop.no-permission";
            case LEVEL_TOO_LOW -> "shop.level-too-low";
            case OUT_OF_STOCK -> "shop.out-of-stock";
            case NOT_PURCHASABLE -> "shop.not-purchasable";
            case NOT_SELLABLE -> "shop.not-sellable";
            case CANNOT_AFFORD -> "shop.cannot-afford";
            case INVENTORY_FULL -> "shop.inventory-full";
            case NOT_ENOUGH_ITEMS -> "shop.not-enough-items";
            case NO_ECONOMY -> "shop.no-economy";
        };
    }

    /**
     * The amount placeholder is the entry amount times units, e.g. 16 × 3 = 48. A null shop or
     * entry falls back to "?" for names, the raw unit count for amount, and level 1.
     */
    private TagResolver[] placeholders(ShopDefinition shop, ShopEntry entry, int units, double price) {
        return Placeholders.create()
                .withMarkup("shop", shop == null ? "?" : shop.displayName())
                .with("item", entry == null ? "?" : entry.matchKey())
                .with("amount", entry == null ? units : entry.amount() * units)
                .with("units", units)
                .with("price", economy.format(price))
                .with("level", entry == null ? 1 : entry.requiredLevel())
                .build();
    }

    @Override
    public void stop() {
        // Stock counts and deadlines live only in memory, so clearing them here discards them.
        registry.clear();
        stock.clear();
        nextRestock.clear();
    }
}
