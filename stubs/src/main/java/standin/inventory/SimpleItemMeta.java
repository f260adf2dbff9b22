// Stand-in for the Paper server API, written from the plugin's callers: item meta held in plain fields.
package standin.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import standin.persistence.MapDataContainer;

/** The meta of every item type but player heads. */
public class SimpleItemMeta implements ItemMeta {

    Component displayName;
    List<Component> lore;
    Integer customModelData;
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    boolean unbreakable;
    Boolean glint;
    MapDataContainer data = new MapDataContainer();

    /** A fresh meta of the right kind for a material. */
    public static ItemMeta forType(Material type) {
        // Only player heads get their own meta kind here, whereas Paper returns a specialised meta
        // for many more materials, such as potions, books, banners and leather armour.
        return type == Material.PLAYER_HEAD ? new SimpleSkullMeta() : new SimpleItemMeta();
    }

    /** True when the meta holds nothing. */
    public static boolean isEmpty(ItemMeta meta) {
        return meta.equals(meta instanceof SimpleSkullMeta ? new SimpleSkullMeta() : new SimpleItemMeta());
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override public void addItemFlags(ItemFlag... flags) { this.flags.addAll(List.of(flags)); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public MapDataContainer getPersistentDataContainer() { return data; }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof SimpleItemMeta m
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && flags.equals(m.flags)
                && enchants.equals(m.enchants) && unbreakable == m.unbreakable && Objects.equals(glint, m.glint)
                && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, flags, enchants, unbreakable);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", flags=" + flags
                + ", enchants=" + enchants + ", unbreakable=" + unbreakable + ", glint=" + glint + ", data=" + data.raw() + "}";
    }
}
