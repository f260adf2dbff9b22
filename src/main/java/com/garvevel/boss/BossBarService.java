/*
 * Builds and maintains a Bukkit boss bar for each boss instance whose definition enables one,
 * storing the bar on the instance itself. create makes the bar with the current phase's colour,
 * the configured style and a title rendered from the bosses.yml template. update then refreshes
 * progress, title and colour and works out who sees the bar by distance. remove empties and hides
 * the bar and detaches it from the instance. A new bar has no players until update first runs, and
 * update and remove do nothing while the instance holds no bar.
 */
package com.garvevel.boss;

import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.Numbers;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Drives the per-boss bar players see: title, progress, colour and audience. */
public final class BossBarService implements Service {

    private final ConfigService configs;
    private final MessageService messages;

    public BossBarService(ConfigService configs, MessageService messages) {
        this.configs = configs;
        this.messages = messages;
    }

    @Override
    public void start() {
    }

    public void create(BossInstance instance) {
        BossDefinition definition = instance.definition();
        if (!definition.showBossBar()) {
            return;
        }
        BossPhase phase = instance.currentPhase();
        // currentPhase is null only when the definition has no phases; red is then used, the same
        // fallback colour the loader picks for an unknown bar colour.
        BossBar bar = Bukkit.createBossBar(
                titleFor(instance),
                phase == null ? BarColor.RED : phase.barColor(),
                style(),
                new BarFlag[0]);
        // healthFraction is already clamped to 0..1, the range Bukkit accepts for bar progress.
        bar.setProgress(instance.healthFraction());
        instance.bossBar(bar);
        // Players are added/removed incrementally by update().
    }

    /** Pushes health, phase and title changes and refreshes the audience. */
    public void update(BossInstance instance) {
        BossBar bar = instance.bossBar();
        // Returns early when the bar is disabled or already removed, or the entity is gone,
        // because the title and the range check both read the live entity.
        if (bar == null || instance.entity() == null || !instance.entity().isValid()) {
            return;
        }
        bar.setProgress(instance.healthFraction());
        bar.setTitle(titleFor(instance));
        BossPhase phase = instance.currentPhase();
        // The colour is only written when the phase colour differs from the bar's current one.
        if (phase != null && bar.getColor() != phase.barColor()) {
            bar.setColor(phase.barColor());
        }

        double range = instance.definition().bossBarRange();
        // Squared distances avoid a square root. For example, a range of 60 gives 3600, so a
        // player 59 blocks away (3481) sees the bar and one 61 blocks away (3721) does not.
        double rangeSquared = range * range;
        Location at = instance.entity().getLocation();
        // Show the bar to nearby players, hide it from anyone who walked off or logged.
        for (Player viewer : List.copyOf(bar.getPlayers())) {
            // The world check comes before distanceSquared because Bukkit throws when the two
            // locations are in different worlds.
            if (!viewer.isOnline()
                    || viewer.getWorld() != at.getWorld()
                    || viewer.getLocation().distanceSquared(at) > rangeSquared) {
                bar.removePlayer(viewer);
            }
        }
        // Only players in the boss's own world are scanned, so no cross-world distance is ever
        // computed here.
        for (Player nearby : at.getWorld().getPlayers()) {
            if (nearby.getLocation().distanceSquared(at) <= rangeSquared) {
                bar.addPlayer(nearby);
            }
        }
    }

    public void remove(BossInstance instance) {
        BossBar bar = instance.bossBar();
        if (bar == null) {
            return;
        }
        // Players are detached and the bar hidden before the reference is cleared, so later update
        // calls return early.
        bar.removeAll();
        bar.setVisible(false);
        instance.bossBar(null);
    }

    private String titleFor(BossInstance instance) {
        BossDefinition definition = instance.definition();
        BossPhase phase = instance.currentPhase();
        // The template comes from boss-bar.title in bosses.yml. The display name goes through
        // withMarkup while the other values use with. phase_number is one-based, so index 0 of a
        // three-phase boss shows 1 with phase_count 3.
        Component title = messages.parse(
                configs.get("bosses.yml").getString("boss-bar.title",
                        "<red><boss> <dark_gray>| <white><phase> <dark_gray>| <gray><health>/<max_health>"),
                Placeholders.create()
                        .withMarkup("boss", definition.displayName())
                        .with("phase", phase == null ? "" : phase.name())
                        .with("phase_number", instance.phaseIndex() + 1)
                        .with("phase_count", definition.phaseCount())
                        .with("health", Numbers.whole(instance.entity().getHealth()))
                        .with("max_health", Numbers.whole(instance.effectiveMaxHealth()))
                        .with("percent", Numbers.percent(instance.healthFraction()))
                        .with("enraged", instance.isEnraged() ? "ENRAGED" : "")
                        .build());
        // BossBar titles are legacy strings; flatten Adventure down.
        return LegacyComponentSerializer.legacySection().serialize(title);
    }

    private BarStyle style() {
        // The name is trimmed and upper-cased, so " segmented_6 " resolves; an unknown name falls
        // back to SEGMENTED_10.
        String configured = configs.get("bosses.yml").getString("boss-bar.style", "SEGMENTED_10");
        try {
            return BarStyle.valueOf(configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BarStyle.SEGMENTED_10;
        }
    }
}
