// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item stack lying in a world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
