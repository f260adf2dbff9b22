package com.garvevel.item;

import com.garvevel.stat.Stat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A typed view over the persistent data of an {@link ItemStack}.
 *
 * <p>An item belonging to this plugin is an ordinary {@link ItemStack} that
 * additionally carries a fixed set of {@link PersistentDataContainer PDC} keys.
 * The container is the source of truth - everything here reads and writes those
 * keys and performs no caching of its own. Construct one with
 * {@link #of(ItemStack, ItemKeys)} to get read/write access to an existing item,
 * or with {@link #wrap(ItemStack, ItemKeys)} to skip the validation.</p>
 *
 * <p>Every setter mutates the {@link ItemStack}'s own {@link ItemMeta} in place
 * (committed back via {@link ItemStack#setItemMeta(ItemMeta)}) and returns
 * {@code this} for chaining.
 */
public final class ItemInstance {

    private final ItemStack stack;
    private final ItemKeys keys;

    private ItemInstance(ItemStack stack, ItemKeys keys) {
        this.stack = stack;
        this.keys = keys;
    }

    /** Returns the instance view for {@code stack}, or empty when it is not a plugin item. */
    public static Optional<ItemInstance> of(ItemStack stack, ItemKeys keys) {
        // Only a non-air stack with item meta and a string definition key counts as a plugin item.
        // Anything else yields empty instead of a view.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(keys.definition(), PersistentDataType.STRING)) {
            return Optional.empty();
        }
        return Optional.of(new ItemInstance(stack, keys));
    }

    /** Wraps a stack without validation; the caller is responsible for its contents. */
    public static ItemInstance wrap(ItemStack stack, ItemKeys keys) {
        // Nothing is checked here. On a stack without these keys, every getter returns its
        // fallback.
        return new ItemInstance(stack, keys);
    }

    /** Whether the stack carries this plugin's definition marker. */
    public static boolean isRpgItem(ItemStack stack, ItemKeys keys) {
        return of(stack, keys).isPresent();
    }

    public ItemStack stack() {
        return stack;
    }

    public String definitionId() {
        return read(keys.definition(), PersistentDataType.STRING, "");
    }

    public RarityTier rarity() {
        // An unknown or missing rarity id falls back to COMMON instead of failing.
        return RarityTier.byId(read(keys.rarity(), PersistentDataType.STRING, "common"))
                .orElse(RarityTier.COMMON);
    }

    public int upgradeLevel() {
        return read(keys.upgradeLevel(), PersistentDataType.INTEGER, 0);
    }

    public int itemLevel() {
        // A default of 1 matches the floor that itemLevel(int) enforces. upgradeLevel likewise
        // defaults to 0 and is floored at 0.
        return read(keys.itemLevel(), PersistentDataType.INTEGER, 1);
    }

    public long seed() {
        return read(keys.seed(), PersistentDataType.LONG, 0L);
    }

    public Optional<UUID> boundTo() {
        String raw = read(keys.boundTo(), PersistentDataType.STRING, "");
        // Blank means unbound. Clearing a binding writes "" rather than removing the key, so this
        // check covers both cases.
        if (raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public boolean isSoulbound() {
        return boundTo().isPresent();
    }

    /** The item's own stats, per stat. */
    public Map<Stat, Double> stats() {
        Map<Stat, Double> values = new EnumMap<>(Stat.class);
        String encoded = read(keys.stats(), PersistentDataType.STRING, "");
        if (encoded.isBlank()) {
            return values;
        }
        // The format is "id=value" pairs joined by ';'. An entry with no '=', an empty id such as
        // "=3", an unknown stat id or an unparsable number is skipped on its own.
        for (String entry : encoded.split(";")) {
            int separator = entry.indexOf('=');
            if (separator <= 0) {
                continue;
            }
            Stat stat = Stat.byId(entry.substring(0, separator)).orElse(null);
            if (stat == null) {
                continue;
            }
            try {
                values.put(stat, Double.parseDouble(entry.substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // One malformed value should not discard the rest of the item's stats.
            }
        }
        return values;
    }

    /** Rune ids currently socketed; empty slots are empty strings, preserving positions. */
    public List<String> sockets() {
        // An item without sockets has no key at all; "" is one empty socket.
        String encoded = read(keys.sockets(), PersistentDataType.STRING, null);
        if (encoded == null) {
            return List.of();
        }
        List<String> contents = new ArrayList<>();
        // Limit -1 keeps trailing empty fields, so "a,," reads as three sockets, two of them
        // empty. A plain split would drop them and shrink the socket count.
        for (String entry : encoded.split(",", -1)) {
            contents.add(entry.trim());
        }
        // The result is immutable. The socket editors below copy it before changing anything.
        return List.copyOf(contents);
    }

    public int socketCount() {
        return sockets().size();
    }

    public int filledSockets() {
        return (int) sockets().stream().filter(entry -> !entry.isBlank()).count();
    }

    public int freeSockets() {
        return socketCount() - filledSockets();
    }

    // ------------------------------------------------------------------
    // Writers. Each returns the instance so calls can be chained.
    // ------------------------------------------------------------------

    public ItemInstance definitionId(String id) {
        // Stored lowercase so ItemService.byId, which lowercases its argument, can find it.
        return write(keys.definition(), PersistentDataType.STRING, id.toLowerCase(Locale.ROOT));
    }

    public ItemInstance rarity(RarityTier tier) {
        return write(keys.rarity(), PersistentDataType.STRING, tier.id());
    }

    public ItemInstance upgradeLevel(int level) {
        return write(keys.upgradeLevel(), PersistentDataType.INTEGER, Math.max(0, level));
    }

    public ItemInstance itemLevel(int level) {
        return write(keys.itemLevel(), PersistentDataType.INTEGER, Math.max(1, level));
    }

    public ItemInstance seed(long seed) {
        return write(keys.seed(), PersistentDataType.LONG, seed);
    }

    /** @param owner the owner to bind to, or {@code null} to clear the binding. */
    public ItemInstance boundTo(UUID owner) {
        return write(keys.boundTo(), PersistentDataType.STRING, owner == null ? "" : owner.toString());
    }

    public ItemInstance stats(Map<Stat, Double> values) {
        StringJoiner joiner = new StringJoiner(";");
        // Each value is written with Double's string form, which parseDouble reads back exactly.
        // Stat ids must not contain ';' or '=', or stats() will split them apart.
        new LinkedHashMap<>(values).forEach((stat, value) -> joiner.add(stat.id() + "=" + value));
        return write(keys.stats(), PersistentDataType.STRING, joiner.toString());
    }

    public ItemInstance sockets(List<String> contents) {
        ItemMeta meta = stack.getItemMeta();
        if (contents.isEmpty() && meta != null) {
            meta.getPersistentDataContainer().remove(keys.sockets());
            stack.setItemMeta(meta);
            return this;
        }
        return write(keys.sockets(), PersistentDataType.STRING, String.join(",", contents));
    }

    /** Places a rune in the first free socket. Fails when every socket is occupied. */
    public boolean insertRune(String runeId) {
        // Returns false both when there are no sockets at all and when every socket is filled.
        List<String> contents = new ArrayList<>(sockets());
        for (int index = 0; index < contents.size(); index++) {
            if (contents.get(index).isBlank()) {
                // Stored lowercase because ItemService.socketStats looks rune ids up in the
                // registry without lowercasing them.
                contents.set(index, runeId.toLowerCase(Locale.ROOT));
                sockets(contents);
                return true;
            }
        }
        return false;
    }

    /** Removes the rune in {@code index}, returning its id. */
    public Optional<String> removeRune(int index) {
        List<String> contents = new ArrayList<>(sockets());
        // An out-of-range index and an already-empty slot both report empty.
        if (index < 0 || index >= contents.size() || contents.get(index).isBlank()) {
            return Optional.empty();
        }
        String removed = contents.get(index);
        // The slot is blanked rather than removed so later sockets keep their indices.
        contents.set(index, "");
        sockets(contents);
        return Optional.of(removed);
    }

    /** Sets the socket count, keeping existing runes when growing and trimming empties when shrinking. */
    public void resizeSockets(int total) {
        List<String> contents = new ArrayList<>(sockets());
        while (contents.size() < total) {
            contents.add("");
        }
        // Only trailing empty sockets are dropped, and a filled socket stops the trim. For
        // example, ["a","","b",""] resized to 1 ends as ["a","","b"]. A total below zero acts like
        // zero.
        while (contents.size() > total && contents.get(contents.size() - 1).isBlank()) {
            contents.remove(contents.size() - 1);
        }
        sockets(contents);
    }

    private <T, Z> Z read(NamespacedKey key, PersistentDataType<T, Z> type, Z fallback) {
        // A stack without meta and an absent key both yield the fallback.
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return fallback;
        }
        Z value = meta.getPersistentDataContainer().get(key, type);
        return value == null ? fallback : value;
    }

    private <T, Z> ItemInstance write(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return this;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(key, type, value);
        // getItemMeta returns a copy, so the change reaches the stack only once it is set back.
        // Without meta, the write is skipped silently.
        stack.setItemMeta(meta);
        return this;
    }
}
