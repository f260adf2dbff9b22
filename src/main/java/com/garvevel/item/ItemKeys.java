/*
 * Builds the eight persistent-data keys that mark and describe a plugin item, namespaced to the
 * owning plugin, and exposes each through an accessor so that ItemInstance and ItemService read
 * and write the same keys.
 */
package com.garvevel.item;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Namespaced persistent-data keys used on plugin items, declared in one place.
 */
public final class ItemKeys {

    private final NamespacedKey definition;
    private final NamespacedKey rarity;
    private final NamespacedKey upgradeLevel;
    private final NamespacedKey stats;
    private final NamespacedKey sockets;
    private final NamespacedKey boundTo;
    private final NamespacedKey seed;
    private final NamespacedKey itemLevel;

    /**
     * Each key is scoped to the given plugin, so the same name under another plugin is a different
     * key; changing one of these name strings leaves data already stored on existing items under
     * the old key, where the new key will not find it.
     */
    public ItemKeys(Plugin plugin) {
        this.definition = new NamespacedKey(plugin, "item_id");
        this.rarity = new NamespacedKey(plugin, "item_rarity");
        this.upgradeLevel = new NamespacedKey(plugin, "item_upgrade");
        this.stats = new NamespacedKey(plugin, "item_stats");
        this.sockets = new NamespacedKey(plugin, "item_sockets");
        this.boundTo = new NamespacedKey(plugin, "item_bound");
        this.seed = new NamespacedKey(plugin, "item_seed");
        this.itemLevel = new NamespacedKey(plugin, "item_level");
    }

    public NamespacedKey definition() { return definition; }
    public NamespacedKey rarity() { return rarity; }
    public NamespacedKey upgradeLevel() { return upgradeLevel; }
    public NamespacedKey stats() { return stats; }
    public NamespacedKey sockets() { return sockets; }
    public NamespacedKey boundTo() { return boundTo; }
    public NamespacedKey seed() { return seed; }
    public NamespacedKey itemLevel() { return itemLevel; }
}
