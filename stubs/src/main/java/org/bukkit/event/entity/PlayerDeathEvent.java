// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player died. Shares {@link EntityDeathEvent}'s handler list. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private Component deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Component deathMessage() { return deathMessage; }
    public boolean getKeepInventory() { return keepInventory; }
}
