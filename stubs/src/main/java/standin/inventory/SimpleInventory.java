// Stand-in for the Paper server API, written from the plugin's callers: a chest-like inventory.
package standin.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots of item stacks. {@code setItem} stores a copy, {@code getItem} hands out the stored stack
 * itself, so changes to it show in the inventory (as with the server's mirrored stacks).
 */
public class SimpleInventory implements Inventory {

    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    public SimpleInventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) throw new IllegalArgumentException("Negative size " + size);
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title == null ? Component.text("Chest") : title;
    }

    public Component title() {
        return title;
    }

    /** Number of leading slots that hold ordinary items and receive {@link #addItem}. */
    protected int storageSize() {
        return slots.length;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item throws NullPointerException here, while Paper's addItem rejects it with
            // IllegalArgumentException.
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int remaining = item.getAmount();
            int max = Math.max(1, Math.min(item.getMaxStackSize(), 64));
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack held = slots[slot];
                if (held != null && held.isSimilar(item) && held.getAmount() < max) {
                    int moved = Math.min(max - held.getAmount(), remaining);
                    held.setAmount(held.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Too many items: " + items.length + " > " + slots.length);
        }
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Too many items: " + items.length + " > " + storageSize());
        }
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
