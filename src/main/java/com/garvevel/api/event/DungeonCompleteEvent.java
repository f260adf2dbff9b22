/*
 * Reports the end of a dungeon run to Bukkit listeners with the run instance, whether it
 * succeeded, how long it lasted and who took part. The successful flag lets one event type cover
 * both cleared and failed runs.
 */
package com.garvevel.api.event;

import com.garvevel.dungeon.DungeonInstance;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class DungeonCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DungeonInstance instance;
    private final boolean successful;
    /**
     * Run length in milliseconds, stored as given with no conversion.
     */
    private final long durationMillis;
    private final List<Player> participants;
    public DungeonCompleteEvent(DungeonInstance instance, boolean successful, long durationMillis, List<Player> participants) { this.instance=instance; this.successful=successful; this.durationMillis=durationMillis; this.participants=participants; }
    public DungeonInstance instance() { return instance; } public boolean isSuccessful() { return successful; } public long durationMillis() { return durationMillis; } public List<Player> participants() { return participants; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
