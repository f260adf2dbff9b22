/*
 * Tells Bukkit listeners that a player completed a quest, passing the QuestDefinition and an
 * integer completionNumber that the firing code supplies unchecked. There is no cancel flag, and
 * the class keeps one static handler list.
 */
package com.garvevel.api.event;

import com.garvevel.quest.QuestDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class QuestCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final QuestDefinition quest;
    private final int completionNumber;
    public QuestCompleteEvent(Player player, QuestDefinition quest, int completionNumber) { this.player=player; this.quest=quest; this.completionNumber=completionNumber; }
    public Player player() { return player; } public QuestDefinition quest() { return quest; } public int completionNumber() { return completionNumber; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
