// Stand-in for the Paper server API, written from the plugin's callers: a player's inventory.
package standin.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (hotbar 0-8), armour 36-39 (boots to helmet), off hand 40, and the held slot. */
public final class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {

    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;
    private int heldSlot;

    public SimplePlayerInventory(InventoryHolder holder) {
        super(holder, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return ARMOR;
    }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, ARMOR, OFF_HAND);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(indexOf(slot)));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(indexOf(slot), item);
    }

    private int indexOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> ARMOR;
            case LEGS -> ARMOR + 1;
            case CHEST -> ARMOR + 2;
            case HEAD -> ARMOR + 3;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** Hand slots read as air rather than null, as on the server. */
    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }
}
