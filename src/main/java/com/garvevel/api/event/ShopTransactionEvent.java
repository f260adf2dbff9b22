/*
 * Describes one buy or sell at a shop: the player, shop, entry, direction and quantity. Listeners
 * may cancel it or change its price before it goes through. Only the price and the cancelled flag
 * can change after construction.
 */
package com.garvevel.api.event;

import com.garvevel.economy.ShopDefinition;
import com.garvevel.economy.ShopEntry;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShopTransactionEvent extends Event implements Cancellable {
    /**
     * Tells which way the trade runs; the event treats BUY and SELL the same.
     */
    public enum Kind { BUY, SELL }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ShopDefinition shop;
    private final ShopEntry entry;
    private final Kind kind;
    private final int quantity;
    private double price;
    private boolean cancelled;

    public ShopTransactionEvent(Player player, ShopDefinition shop, ShopEntry entry, Kind kind, int quantity, double price) {
        this.player = player;
        this.shop = shop;
        this.entry = entry;
        this.kind = kind;
        this.quantity = quantity;
        this.price = price;
    }

    public Player player() { return player; }
    public ShopDefinition shop() { return shop; }
    public ShopEntry entry() { return entry; }
    public Kind kind() { return kind; }
    public int quantity() { return quantity; }
    public double price() { return price; }
    /**
     * Negative prices are raised to zero, so price(-5.0) stores 0.0. The constructor does not
     * clamp, so a negative starting price stays until this setter is called.
     */
    public void price(double price) { this.price = Math.max(0.0D, price); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
