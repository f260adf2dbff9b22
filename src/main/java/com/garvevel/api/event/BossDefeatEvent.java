/*
 * Reports a defeated boss to Bukkit listeners with the boss instance, the player credited with the
 * kill, per-UUID contribution values and the participant list, and it cannot be cancelled.
 */
package com.garvevel.api.event;

import com.garvevel.boss.BossInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BossDefeatEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BossInstance instance;
    private final Player killer;
    private final Map<UUID, Double> contributions;
    private final List<Player> participants;
    /**
     * Map.copyOf keeps an unmodifiable snapshot of contributions and throws on a null map, key or
     * value, while participants is kept exactly as passed.
     */
    public BossDefeatEvent(BossInstance instance, Player killer, Map<UUID, Double> contributions, List<Player> participants) { this.instance=instance; this.killer=killer; this.contributions=Map.copyOf(contributions); this.participants=participants; }
    public BossInstance instance() { return instance; } public Player killer() { return killer; } public Map<UUID, Double> contributions() { return contributions; } public List<Player> participants() { return participants; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
