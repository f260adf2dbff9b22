/*
 * show and showHeal choose a format from damage.yml, fill its placeholders and hand the resulting
 * component to spawn. spawn creates a non-persistent TextDisplay near an anchor at a random offset
 * and records it in active. tick runs on the timer started in start: it raises each live display
 * by riseDistance divided by lifetimeTicks and removes the display once its age reaches
 * lifetimeTicks. stop cancels the timer and removes whatever displays remain. maximumActive caps
 * how many displays can exist at once.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Floating combat numbers rendered as {@link TextDisplay} entities.
 *
 * <p>Each indicator rises for a configured lifetime and then removes
 * itself.</p>
 */
public final class DamageIndicatorService implements Service, Reloadable {

    /** One live indicator and the ticks it has been alive. */
    private static final class Indicator {
        private final TextDisplay display;
        private final int lifetime;
        /**
         * The display's age in timer runs, advanced only by tick.
         */
        private int elapsed;

        private Indicator(TextDisplay display, int lifetime) {
            this.display = display;
            this.lifetime = lifetime;
        }

        private TextDisplay display() {
            return display;
        }

        /**
         * Pre-increment, so the first call returns 1.
         */
        private int tick() {
            return ++elapsed;
        }
    }

    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;

    private final List<Indicator> active = new ArrayList<>();
    /**
     * Kept so that stop can cancel the repeating tick.
     */
    private BukkitTask ticker;

    private int maximumActive = 400;
    private boolean enabled = true;
    private int lifetimeTicks = 20;
    private double riseDistance = 0.6;
    private double spread = 0.5;
    private float scale = 0.9f;
    private double minimumDamage = 0.1;
    private boolean showHeals = true;

    public DamageIndicatorService(ConfigService configs, MessageService messages, TaskService tasks) {
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
    }

    @Override
    public void start() {
        reload();
        ticker = tasks.timer(this::tick, 1L, 1L);
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("damage.yml");
        enabled = config.getBoolean("indicators.enabled", true);
        // Only the cap and the lifetime are clamped, to at least 20 indicators and 5 ticks. The
        // other values are used as configured.
        maximumActive = Math.max(20, config.getInt("indicators.maximum-active", 400));
        lifetimeTicks = Math.max(5, config.getInt("indicators.lifetime-ticks", 20));
        riseDistance = config.getDouble("indicators.rise-distance", 0.6);
        spread = config.getDouble("indicators.spread", 0.5);
        scale = (float) config.getDouble("indicators.scale", 0.9);
        minimumDamage = config.getDouble("indicators.minimum-damage", 0.1);
        showHeals = config.getBoolean("indicators.show-heals", true);
    }

    /** Shows an indicator for a resolved hit. */
    public void show(DamageContext context) {
        // Hits below minimumDamage, and hits whose context has showIndicator turned off, get no
        // number.
        if (!enabled || !context.showIndicator() || context.finalDamage() < minimumDamage) {
            return;
        }
        // Critical hits share one format whatever their type. Other hits look up a per-type key,
        // then fall back to indicators.default and finally to a literal format.
        String key = context.isCritical() ? "indicators.critical"
                : "indicators.type." + context.type().id();
        ConfigFile config = configs.get("damage.yml");
        String format = config.getString(key, config.getString("indicators.default", "<white><damage>"));
        Component text = messages.parse(format,
                Placeholders.create()
                        .with("damage", Numbers.format(context.finalDamage()))
                        .with("type", context.type().displayName())
                        .with("combo", context.comboCount())
                        .build());
        // The anchor is placed at 90% of the victim's height above its location.
        spawn(context.victim().getLocation().add(0, context.victim().getHeight() * 0.9, 0), text);
    }

    /** Shows a healing indicator at a location. */
    public void showHeal(Location location, double amount) {
        if (!enabled || !showHeals || amount < minimumDamage) {
            return;
        }
        ConfigFile config = configs.get("damage.yml");
        String format = config.getString("indicators.heal", "<green>+<amount>");
        Component text = messages.parse(format,
                Placeholders.of("amount", Numbers.format(amount)));
        // The caller's location is cloned first, so the indicator is placed 1.6 blocks up without
        // changing the caller's object.
        spawn(location.clone().add(0, 1.6, 0), text);
    }

    private void spawn(Location anchor, Component text) {
        // New indicators are dropped silently once the cap is reached or when the anchor has no
        // world.
        if (anchor.getWorld() == null || active.size() >= maximumActive) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // With a spread of 0.5, x and z vary within ±0.5 and y within 0 to 0.25, so stacked hits
        // do not overlap exactly.
        Location location = anchor.clone().add(
                (random.nextDouble() * 2 - 1) * spread,
                random.nextDouble() * spread * 0.5,
                (random.nextDouble() * 2 - 1) * spread);

        TextDisplay display = anchor.getWorld().spawn(location, TextDisplay.class, entity -> {
            entity.text(text);
            entity.setBillboard(Display.Billboard.CENTER);
            entity.setSeeThrough(false);
            entity.setShadowed(true);
            entity.setDefaultBackground(false);
            // A fully transparent background, which together with the disabled default background
            // shows only the shadowed text.
            entity.setBackgroundColor(Color.fromARGB(0));
            // Non-persistent, so a display is not saved with its chunk if a shutdown skips stop.
            entity.setPersistent(false);
            // A uniform scale with identity rotations, so the text is only resized.
            entity.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f(0, 0, 0, 1),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f(0, 0, 0, 1)));
        });
        active.add(new Indicator(display, lifetimeTicks));
    }

    private void tick() {
        if (active.isEmpty()) {
            return;
        }
        // With the defaults, 0.6 / 20 = 0.03 blocks per run.
        double step = riseDistance / lifetimeTicks;
        Iterator<Indicator> iterator = active.iterator();
        while (iterator.hasNext()) {
            Indicator indicator = iterator.next();
            TextDisplay display = indicator.display();
            // Displays that became invalid elsewhere, for example when their chunk unloads, are
            // dropped from the list without calling remove.
            if (!display.isValid()) {
                iterator.remove();
                continue;
            }
            // Removal comes before the move: with a lifetime of 20, a display rises on runs 1 to
            // 19 (0.57 blocks in total) and is removed on run 20.
            if (indicator.tick() >= lifetimeTicks) {
                display.remove();
                iterator.remove();
                continue;
            }
            display.teleport(display.getLocation().add(0, step, 0));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void stop() {
        // Cancelling first stops tick from iterating active while it is being cleared.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        active.forEach(indicator -> {
            if (indicator.display().isValid()) {
                indicator.display().remove();
            }
        });
        active.clear();
    }
}
