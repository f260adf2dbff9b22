// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public final class ItemImpl extends BaseEntity implements Item {
    private static final int PICKUP_DELAY = 10;
    private final ItemStack stack;

    ItemImpl(Location location, ItemStack stack) {
        super(UUID.randomUUID(), EntityType.ITEM, location);
        this.stack = stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack; }

    /**
     * An item reports its amount and material, as in "3x DIAMOND", rather than the item's display
     * name that a real dropped item returns.
     */
    @Override public String getName() { return stack.getAmount() + "x " + stack.getType(); }

    /** After a short delay, a living player standing on the item picks up what fits in its inventory. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || getTicksLived() < PICKUP_DELAY) return;
        for (Entity nearby : getNearbyEntities(1, 1, 1)) {
            if (!(nearby instanceof ServerPlayer player) || player.isDead() || !fits(player)) continue;
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, this);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
            if (left.isEmpty()) {
                remove();
                return;
            }
            stack.setAmount(left.values().iterator().next().getAmount());
        }
    }

    private boolean fits(ServerPlayer player) {
        if (player.getInventory().firstEmpty() >= 0) return true;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack held = player.getInventory().getItem(slot);
            if (held != null && held.isSimilar(stack) && held.getAmount() < held.getMaxStackSize()) return true;
        }
        return false;
    }
}
