package com.garvevel.progression;

import com.garvevel.api.event.ExperienceGainEvent;
import com.garvevel.api.event.LevelUpEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Sounds;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.StatService;

import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Experience and levels. Level-ups carry the leftover experience, grant skill and attribute
 * points, recalculate stats and fire {@link LevelUpEvent}.
 */
public final class LevelService implements Service, Reloadable {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final StatService stats;

    private int maxLevel = 100;
    private String formula = "100 * level ^ 1.5";
    private double multiplier = 1D;
    private int skillPointsPerLevel = 1;
    private int attributePointsPerLevel = 3;
    private String levelUpSound = "ENTITY_PLAYER_LEVELUP";

    public LevelService(Plugin plugin, ConfigService configs, MessageService messages, StatService stats) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.stats = stats;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        ConfigFile main = configs.main();
        maxLevel = Math.max(1, main.getInt("progression.max-level", 100));
        formula = main.getString("progression.experience-formula", "100 * level ^ 1.5");
        multiplier = Math.max(0D, main.getDouble("progression.experience-multiplier", 1D));
        skillPointsPerLevel = Math.max(0, main.getInt("progression.skill-points-per-level", 1));
        attributePointsPerLevel = Math.max(0, main.getInt("progression.attribute-points-per-level", 3));
        levelUpSound = main.getString("progression.level-up-sound", "ENTITY_PLAYER_LEVELUP");
    }

    /**
     * Awards experience through {@link ExperienceGainEvent}, which listeners may lower or cancel.
     *
     * @return the experience credited to the profile, 0 when nothing was given
     */
    public double award(PlayerProfile profile, double amount, String source) {
        if (profile == null || amount <= 0) {
            return 0D;
        }
        ExperienceGainEvent event = new ExperienceGainEvent(profile, source, amount, amount * multiplier);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.amount() <= 0 || profile.level() >= maxLevel) {
            return 0D;
        }
        double gained = event.amount();
        apply(profile, gained);
        return gained;
    }

    /** Adds experience without the event or the multiplier; level-ups still happen. */
    public double awardRaw(PlayerProfile profile, double amount) {
        if (profile == null || amount <= 0 || profile.level() >= maxLevel) {
            return 0D;
        }
        apply(profile, amount);
        return amount;
    }

    private void apply(PlayerProfile profile, double amount) {
        int previous = profile.level();
        profile.experience(profile.experience() + amount);
        while (profile.level() < maxLevel && profile.experience() >= requiredFor(profile.level())) {
            profile.experience(profile.experience() - requiredFor(profile.level()));
            profile.level(profile.level() + 1);
        }
        // Experience beyond the last level has nowhere to go.
        if (profile.level() >= maxLevel) {
            profile.experience(0D);
        }
        if (profile.level() > previous) {
            levelledUp(profile, previous);
        }
    }

    /** Sets the level within 1..max with empty in-level experience; a rise counts as a level-up. */
    public void setLevel(PlayerProfile profile, int level) {
        int previous = profile.level();
        profile.level(Math.max(1, Math.min(maxLevel, level)));
        profile.experience(0D);
        if (profile.level() > previous) {
            levelledUp(profile, previous);
        } else {
            stats.recalculate(profile);
        }
    }

    private void levelledUp(PlayerProfile profile, int previous) {
        int gained = profile.level() - previous;
        int skillPoints = gained * skillPointsPerLevel;
        int attributePoints = gained * attributePointsPerLevel;
        profile.addSkillPoints(skillPoints);
        profile.addAttributePoints(attributePoints);
        stats.recalculate(profile);
        Bukkit.getPluginManager().callEvent(
                new LevelUpEvent(profile, previous, profile.level(), skillPoints, attributePoints));

        Player player = Bukkit.getPlayer(profile.uniqueId());
        if (player == null || !player.isOnline()) {
            return;
        }
        TagResolver[] placeholders = Placeholders.create()
                .with("level", profile.level())
                .with("previous", previous)
                .with("skill_points", skillPoints)
                .with("attribute_points", attributePoints)
                .build();
        messages.send(player, "level.up", placeholders);
        messages.title(player, "level.up-title", "level.up-subtitle", placeholders);
        Sounds.play(player, levelUpSound, 1f, 1f);
    }

    public int maxLevel() {
        return maxLevel;
    }

    /** Experience needed to go from {@code level} to the next; at least 1. */
    public double requiredFor(int level) {
        return Math.max(1D, ExpressionEvaluator.evaluateOrDefault(formula, Map.of("level", (double) level), 0D));
    }

    /** Progress through the current level, 0..1; 1 at the maximum level. */
    public double progress(PlayerProfile profile) {
        if (profile.level() >= maxLevel) {
            return 1D;
        }
        return Math.max(0D, Math.min(1D, profile.experience() / requiredFor(profile.level())));
    }
}
