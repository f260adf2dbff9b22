/*
 * Carries one proposed step of quest progress for a player as a cancellable Bukkit event. It holds
 * the quest id, the objective, the progress already recorded and the amount to add. Listeners can
 * see every field but can change only the amount, or cancel the step. Whoever fires the event sees
 * those changes only by reading amount() and isCancelled() after dispatch.
 */
package com.garvevel.api.event;

import com.garvevel.quest.QuestObjective;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class QuestProgressEvent extends Event implements Cancellable {
    /**
     * Shared by every instance; Bukkit finds it through the static getHandlerList() when
     * registering listeners for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String questId;
    private final QuestObjective objective;
    /**
     * Progress before this step. It is final, so listeners can change the outcome only through
     * amount.
     */
    private final int currentProgress;
    private int amount;
    private boolean cancelled;

    public QuestProgressEvent(Player player, String questId, QuestObjective objective, int currentProgress, int amount) {
        this.player = player;
        this.questId = questId;
        this.objective = objective;
        this.currentProgress = currentProgress;
        this.amount = amount;
    }

    public Player player() { return player; }
    public String questId() { return questId; }
    public QuestObjective objective() { return objective; }
    public int currentProgress() { return currentProgress; }
    public int amount() { return amount; }
    /**
     * Stores the value as given with no clamp, so a listener may set zero or even a negative
     * amount.
     */
    public void amount(int amount) { this.amount = amount; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
