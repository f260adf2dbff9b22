// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.inventory.ItemBytes;
import standin.inventory.SimpleItemMeta;

/** A stack of items: type, amount and meta. {@link #getItemMeta()} hands out a copy. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True when the stack carries any meta data. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (a fresh one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : SimpleItemMeta.forType(type);
    }

    /** Stores a copy of the meta; an empty or null meta clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || SimpleItemMeta.isEmpty(itemMeta) || type.isAir() ? null : itemMeta.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta edited = getItemMeta();
        if (edited == null) throw new IllegalArgumentException("Cannot enchant " + type);
        edited.addEnchant(enchantment, level, true);
        setItemMeta(edited);
    }

    /** Air or no items. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    public byte[] serializeAsBytes() {
        return ItemBytes.encode(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemBytes.decode(bytes);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
