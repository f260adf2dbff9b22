/*
 * Fires before an item upgrade attempt is resolved so listeners can cancel it or adjust its odds
 * and price. The player, profile, item stack and the current and target levels are fixed, while
 * successChance and cost can be rewritten, each setter clamping what it is given.
 */
package com.garvevel.api.event;

import com.garvevel.profile.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Called before an upgrade attempt is resolved. */
public final class ItemUpgradeEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final PlayerProfile profile;
    private final ItemStack item;
    private final int currentLevel;
    private final int targetLevel;
    /**
     * A probability from 0.0 to 1.0 once a listener has set it; the constructor stores whatever is
     * passed without clamping.
     */
    private double successChance;
    private double cost;
    private boolean cancelled;

    public ItemUpgradeEvent(Player player, PlayerProfile profile, ItemStack item, int currentLevel,
                             int targetLevel, double successChance, double cost) {
        this.player = player;
        this.profile = profile;
        this.item = item;
        this.currentLevel = currentLevel;
        this.targetLevel = targetLevel;
        this.successChance = successChance;
        this.cost = cost;
    }

    public Player player() { return player; }

    public PlayerProfile profile() { return profile; }

    public ItemStack item() { return item; }

    public int currentLevel() { return currentLevel; }

    public int targetLevel() { return targetLevel; }

    public double successChance() { return successChance; }

    /**
     * Clamps into the range 0 to 1: 1.4 becomes 1.0, -0.2 becomes 0.0, and 0.35 stays 0.35.
     */
    public void successChance(double successChance) { this.successChance = Math.min(1.0, Math.max(0.0, successChance)); }

    public double cost() { return cost; }

    /**
     * Floors at zero with no upper bound: cost(-10) stores 0, and cost(250) stores 250.
     */
    public void cost(double cost) { this.cost = Math.max(0, cost); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
