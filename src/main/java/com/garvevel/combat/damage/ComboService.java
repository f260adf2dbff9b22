/*
 * Tracks a per-player attack streak keyed by UUID and turns it into a damage multiplier.
 * registerHit extends the streak when the previous hit is within the configured window and
 * otherwise restarts it at 1, capped at the configured maximum. count reads the same map and drops
 * lapsed entries on the way. A repeating sweep scheduled in start removes long-idle entries, and
 * stop empties the map. DamageEngine calls registerHit and multiplierFor while building a hit, and
 * onDamageTaken when a player is hit.
 */
package com.garvevel.combat.damage;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Numbers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Rewards consecutive player attacks with a growing damage multiplier. */
public final class ComboService implements Service, Reloadable {

    /**
     * An immutable snapshot: each hit replaces the player's entry instead of changing it.
     */
    public record Combo(int count, long lastHitMillis) {
    }

    /**
     * A concurrent map lets the timer's removeIf iterate while hits put or remove entries.
     */
    private final Map<UUID, Combo> combos = new ConcurrentHashMap<>();

    /**
     * These defaults hold only until reload reads damage.yml, which start does first.
     */
    private boolean enabled = true;
    private long windowMillis = 3000L;
    private double perHitBonus = 0.03;
    private int maximumCount = 20;
    private boolean resetOnDamageTaken = true;
    private boolean showActionBar = true;

    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;

    /**
     * The smallest streak for which registerHit sends the action bar message.
     */
    private int announceThreshold = 3;

    public ComboService(ConfigService configs, MessageService messages, TaskService tasks) {
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
    }

    @Override
    public void start() {
        reload();
        // The sweep waits 1200 timer units before its first run and repeats at the same period.
        tasks.timer(this::sweep, 1200L, 1200L);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("damage.yml");
        enabled = config.getBoolean("combo.enabled", true);
        // Every clamp keeps a bad config value usable: the window is at least 250 ms, the bonus is
        // never negative, and the maximum and the announce threshold are at least 1.
        windowMillis = Math.max(250L, config.getLong("combo.window-millis", 3000L));
        perHitBonus = Math.max(0.0, config.getDouble("combo.damage-per-hit", 0.03));
        maximumCount = Math.max(1, config.getInt("combo.maximum", 20));
        resetOnDamageTaken = config.getBoolean("combo.reset-on-damage-taken", true);
        showActionBar = config.getBoolean("combo.action-bar", true);
        announceThreshold = Math.max(1, config.getInt("combo.announce-from", 3));
    }

    /** Registers a successful attack and returns the new streak. */
    public int registerHit(Player attacker) {
        if (!enabled) {
            return 0;
        }
        long now = System.currentTimeMillis();
        Combo current = combos.get(attacker.getUniqueId());
        // With a 3000 ms window and a count of 4 last hit at t=1000, a hit at t=3500 (gap 2500)
        // gives 5, but a hit at t=4500 (gap 3500) restarts at 1.
        int next = current != null && now - current.lastHitMillis() <= windowMillis
                ? Math.min(maximumCount, current.count() + 1) : 1;
        combos.put(attacker.getUniqueId(), new Combo(next, now));

        // The bonus shown comes from the same bonusFor that multiplierFor uses, so the message
        // matches the damage applied.
        if (showActionBar && next >= announceThreshold) {
            messages.actionBar(attacker, "combat.combo",
                    Placeholders.create()
                            .with("count", next)
                            .with("bonus", Numbers.percent(bonusFor(next)))
                            .build());
        }
        return next;
    }

    /** The current streak of a player, or zero if it has lapsed. */
    public int count(UUID playerId) {
        if (!enabled) {
            return 0;
        }
        Combo current = combos.get(playerId);
        if (current == null) {
            return 0;
        }
        // Lapsed streaks are removed lazily here, so an expired entry never reports a count.
        if (System.currentTimeMillis() - current.lastHitMillis() > windowMillis) {
            combos.remove(playerId);
            return 0;
        }
        return current.count();
    }

    public double multiplierFor(int count) {
        return 1.0 + bonusFor(count);
    }

    private double bonusFor(int count) {
        // The first hit gets no bonus: at 0.03 per hit, count 1 gives 0, count 5 gives 0.12 (a
        // multiplier of 1.12), and count 0 also gives 0.
        return Math.max(0, count - 1) * perHitBonus;
    }

    public void onDamageTaken(UUID playerId) {
        // Both flags must be on, so turning off combos also stops resets.
        if (enabled && resetOnDamageTaken) {
            combos.remove(playerId);
        }
    }

    /**
     * Unlike onDamageTaken, this removes the entry regardless of configuration.
     */
    public void reset(UUID playerId) {
        combos.remove(playerId);
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void sweep() {
        long now = System.currentTimeMillis();
        // The sweep waits four windows. Entries between one and four windows old stay in the map,
        // but count already treats them as lapsed.
        combos.entrySet().removeIf(entry -> now - entry.getValue().lastHitMillis() > windowMillis * 4L);
    }

    @Override
    public void stop() {
        combos.clear();
    }
}
