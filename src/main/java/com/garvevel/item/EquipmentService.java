package com.garvevel.item;

import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Owns the accessory slots stored in each player's profile.
 */
public final class EquipmentService implements Service, Reloadable {

    /** Upper bound for the configured accessory slot count. */
    private static final int MAX_SLOTS = PlayerProfile.ACCESSORY_SLOTS;

    private final ConfigService configs;
    private final ProfileService profiles;
    private final ItemKeys keys;

    /**
     * Default until reload() runs from start().
     */
    private int slotCount = 4;

    public EquipmentService(ConfigService configs, ProfileService profiles, ItemKeys keys) {
        this.configs = configs;
        this.profiles = profiles;
        this.keys = keys;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        // Clamped to 0..MAX_SLOTS; for example 25 becomes 18 and -3 becomes 0.
        slotCount = Math.max(0, Math.min(MAX_SLOTS, configs.get("items.yml").getInt("settings.accessory-slots", 4)));
    }

    public int slotCount() {
        return slotCount;
    }

    /** Returns the items currently worn, in slot order, with empty slots omitted. */
    public List<ItemStack> accessoriesOf(UUID playerId) {
        return profiles.find(playerId).map(this::accessoriesOf).orElse(List.of());
    }

    public List<ItemStack> accessoriesOf(PlayerProfile profile) {
        // Only slots below the current count are read; items stored above it stay hidden until
        // reconcile() runs.
        List<ItemStack> equipped = new ArrayList<>(slotCount);
        for (int slot = 0; slot < slotCount; slot++) {
            ItemStack stack = profile.accessory(slot);
            if (stack != null && !stack.getType().isAir()) {
                equipped.add(stack);
            }
        }
        return equipped;
    }

    public ItemStack accessory(PlayerProfile profile, int slot) {
        // An out-of-range slot reads as null, the same as an empty slot.
        if (slot < 0 || slot >= slotCount) {
            return null;
        }
        return profile.accessory(slot);
    }

    /** Stores an item in a slot and returns the previous one; an out-of-range slot returns the given item unchanged. */
    public ItemStack set(PlayerProfile profile, int slot, ItemStack stack) {
        if (slot < 0 || slot >= slotCount) {
            return stack;
        }
        ItemStack previous = profile.accessory(slot);
        profile.accessory(slot, stack);
        return previous;
    }

    public ItemStack clear(PlayerProfile profile, int slot) {
        // Returns the previous item, or null for an out-of-range slot, because set() echoes the
        // null it was given.
        return set(profile, slot, null);
    }

    /** True when the supplied item is recognised as an accessory by the catalogue. */
    public boolean isAccessory(ItemService items, ItemStack stack) {
        return ItemInstance.of(stack, keys)
                .flatMap(instance -> items.byId(instance.definitionId()))
                .map(definition -> definition.category().isAccessory())
                .orElse(false);
    }

    /**
     * Handles a change in the configured slot count: items within the current count are kept;
     * items in slots beyond it are removed and returned for the caller to give back to the player.
     */
    public List<ItemStack> reconcile(PlayerProfile profile) {
        List<ItemStack> orphaned = new ArrayList<>();
        // Scans every slot from the current count up to MAX_SLOTS. Example: after lowering the
        // count from 6 to 4, slots 4 and 5 are emptied. At 18 nothing is scanned.
        for (int slot = slotCount; slot < MAX_SLOTS; slot++) {
            ItemStack stack = profile.accessory(slot);
            if (stack != null && !stack.getType().isAir()) {
                orphaned.add(stack);
                // The slot is cleared before the item reaches the caller, so the caller must give
                // the item back or it is gone.
                profile.accessory(slot, null);
            }
        }
        return orphaned;
    }

    /** Returns items to the player, dropping whatever does not fit at their feet. */
    public void returnItems(Player player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            // addItem returns the stacks that did not fit, keyed by argument index; each of those
            // is dropped.
            player.getInventory().addItem(stack).values()
                    .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }
}
