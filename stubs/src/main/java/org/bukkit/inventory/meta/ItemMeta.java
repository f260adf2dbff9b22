// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's extra data: name, lore, model data, flags, enchantments, unbreakable, persistent data. */
public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setCustomModelData(Integer data);

    void addItemFlags(ItemFlag... flags);

    /** Adds an enchantment; above its max level only when {@code ignoreLevelRestriction}. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** Forces the enchantment glint on (true) or off (false); null follows the enchantments. */
    void setEnchantmentGlintOverride(Boolean override);

    void setUnbreakable(boolean unbreakable);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
