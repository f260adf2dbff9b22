/*
 * Reports a finished trade between two players: the items each side gave and a money amount
 * recorded for each side. It cannot be cancelled and has no setters, so listeners can only observe
 * the trade.
 */
package com.garvevel.api.event;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public final class TradeCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player initiator;
    private final Player target;
    private final List<ItemStack> initiatorGave;
    private final List<ItemStack> targetGave;
    /**
     * Neither money amount is clamped or checked, unlike the price setters in the other events, so
     * the values appear exactly as passed.
     */
    private final double initiatorMoney;
    private final double targetMoney;

    public TradeCompleteEvent(Player initiator, Player target, List<ItemStack> initiatorGave, List<ItemStack> targetGave,
                              double initiatorMoney, double targetMoney) {
        this.initiator = initiator;
        this.target = target;
        // List.copyOf stores an unmodifiable snapshot, so later edits to the passed list do not
        // show here; it throws NullPointerException on a null list or a null element. The
        // ItemStack objects themselves are shared, not cloned, so changing one through this event
        // also changes the caller's stack.
        this.initiatorGave = List.copyOf(initiatorGave);
        this.targetGave = List.copyOf(targetGave);
        this.initiatorMoney = initiatorMoney;
        this.targetMoney = targetMoney;
    }

    public Player initiator() { return initiator; }
    public Player target() { return target; }
    public List<ItemStack> initiatorGave() { return initiatorGave; }
    public List<ItemStack> targetGave() { return targetGave; }
    public double initiatorMoney() { return initiatorMoney; }
    public double targetMoney() { return targetMoney; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
