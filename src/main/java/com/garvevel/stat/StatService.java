/*
 * Holds per-stat numbers read from stats.yml and rebuilds a profile's stat bases from them. reload
 * fills the bases, the per-level growth and the primary-point conversions. recalculate combines
 * these with the profile's level and allocated points and writes the bases into the profile's
 * StatContainer. It then fires the event for the other modifier sources and pushes max health to
 * the online player. recalculate unboxes map values for every stat, so reload must have run first,
 * which start ensures.
 */
package com.garvevel.stat;

import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.AttributeCompat;
import com.garvevel.profile.PlayerProfile;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Rebuilds a profile's stats: base values from stats.yml, growth per level and allocated
 * attribute points, then every other source through {@link StatsRecalculatedEvent}.
 */
public final class StatService implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final Map<Stat, Double> bases = new EnumMap<>(Stat.class);
    private final Map<Stat, Double> perLevel = new EnumMap<>(Stat.class);
    /** Per allocated point of a primary stat: the stats it raises and by how much. */
    private final Map<Stat, Map<Stat, Double>> conversions = new EnumMap<>(Stat.class);

    public StatService(Plugin plugin, ConfigService configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        ConfigFile file = configs.get(ConfigService.STATS);
        // Cleared first so a key removed from stats.yml stops counting after a reload.
        bases.clear();
        perLevel.clear();
        conversions.clear();
        for (Stat stat : Stat.values()) {
            // Every stat gets an entry, falling back to its enum default; recalculate depends on
            // that.
            bases.put(stat, file.getDouble("base." + stat.id(), stat.defaultValue()));
            perLevel.put(stat, file.getDouble("per-level." + stat.id(), 0D));
        }
        for (Stat primary : Stat.primaries()) {
            ConfigurationSection section = file.section("attributes." + primary.id());
            Map<Stat, Double> gains = new EnumMap<>(Stat.class);
            for (String key : section.getKeys(false)) {
                // Unknown keys are logged and skipped; known ones store the gain per allocated
                // point.
                Stat.byId(key).ifPresentOrElse(stat -> gains.put(stat, section.getDouble(key)),
                        () -> plugin.getLogger().warning("stats.yml: unknown stat '" + key + "' under attributes."
                                + primary.id()));
            }
            conversions.put(primary, gains);
        }
    }

    /** Recomputes every base, lets the sources add their modifiers, and applies the result. */
    public void recalculate(PlayerProfile profile) {
        if (profile == null) {
            return;
        }
        StatContainer stats = profile.stats();
        Map<Stat, Double> values = new EnumMap<>(Stat.class);
        for (Stat stat : Stat.values()) {
            // Level 1 adds no growth: base 20 with per-level 2 gives 28 at level 5.
            double value = bases.get(stat) + perLevel.get(stat) * (profile.level() - 1);
            if (stat.isPrimary()) {
                // Primary stats also gain one per allocated point, before conversions.
                value += profile.allocated(stat);
            }
            values.put(stat, value);
        }
        conversions.forEach((primary, gains) -> {
            int points = profile.allocated(primary);
            // merge adds to the value already computed: with 4 points in a primary converting 0.5
            // max health each, 28 becomes 30.
            gains.forEach((stat, perPoint) -> values.merge(stat, perPoint * points, Double::sum));
        });
        // Setting each base drops that stat's cached total, so later reads see the new bases.
        values.forEach(stats::base);

        // Bases are written before the event, so listeners add modifiers on top of them, and the
        // max health read below already includes those modifiers.
        Bukkit.getPluginManager().callEvent(new StatsRecalculatedEvent(profile));

        Player player = Bukkit.getPlayer(profile.uniqueId());
        if (player != null && player.isOnline()) {
            // Floored at 1; current health is lowered when it exceeds the new maximum.
            double maxHealth = Math.max(1D, stats.get(Stat.MAX_HEALTH));
            AttributeCompat.setBase(player, AttributeCompat.maxHealth(), maxHealth);
            if (player.getHealth() > maxHealth) {
                player.setHealth(maxHealth);
            }
        }
        // Resources are clamped last, once every stat total is final.
        profile.resources().clampAll();
    }

    /** Drops a source's modifiers and recalculates; event-driven sources add theirs back. */
    public void refreshSource(PlayerProfile profile, ModifierSource source) {
        if (profile == null) {
            return;
        }
        // Removal comes before recalculate, so the source's old modifiers are gone before its
        // listener re-adds current ones.
        profile.stats().removeSource(source);
        recalculate(profile);
    }
}
