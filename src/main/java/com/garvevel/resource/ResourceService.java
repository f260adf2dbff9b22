package com.garvevel.resource;

import com.garvevel.combat.CombatTagService;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Numbers;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;
import com.garvevel.stat.Stat;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Regenerates resources, renders them on screen, and charges costs.
 *
 * <p>Regeneration reads each player's <i>current</i> statistics every tick rather than a value
 * fixed when the profile loaded.
 *
 * <p>Health is regenerated directly on the player against their maximum health stat, and
 * vanilla's natural regeneration can be suppressed through an event listener.
 */
public final class ResourceService implements Service, Reloadable, Listener {

  private final Plugin plugin;
  private final ConfigService configs;
  private final TaskService tasks;
  private final ProfileService profiles;
  private final CombatTagService combat;
  private final MessageService messages;

  /**
   * Both handles are kept so restartTasks can cancel the old timers. Without that, each reload
   * would stack another timer.
   */
  private BukkitTask regenerationTask;
  private BukkitTask displayTask;

  private long intervalTicks = 20L;
  private boolean suppressVanillaRegen = true;
  private boolean showActionBar = true;
  private long displayIntervalTicks = 20L;
  private String actionBarFormat = "";

  public ResourceService(
      Plugin plugin,
      ConfigService configs,
      TaskService tasks,
      ProfileService profiles,
      CombatTagService combat,
      MessageService messages) {
    this.plugin = plugin;
    this.configs = configs;
    this.tasks = tasks;
    this.profiles = profiles;
    this.combat = combat;
    this.messages = messages;
  }

  @Override
  public void start() {
    reload();
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }

  @Override
  public void reload() {
    ConfigFile config = configs.main();
    // Zero or negative intervals become 1 tick, because a timer needs a positive period.
    intervalTicks = Math.max(1L, config.getLong("resources.regeneration-interval-ticks", 20L));
    suppressVanillaRegen = config.getBoolean("resources.suppress-vanilla-regeneration", true);
    showActionBar = config.getBoolean("resources.action-bar.enabled", true);
    displayIntervalTicks = Math.max(1L, config.getLong("resources.action-bar.interval-ticks", 20L));

    // A blank format makes renderAll send nothing, even while its timer runs.
    actionBarFormat = configs.get("messages.yml").getString("resources.action-bar", "");
    restartTasks();
  }

  private void restartTasks() {
    if (regenerationTask != null) {
      regenerationTask.cancel();
    }
    if (displayTask != null) {
      displayTask.cancel();
    }

    // Regeneration is always scheduled. The action bar is rescheduled only when enabled and
    // otherwise stays cancelled.
    regenerationTask = tasks.timer(this::regenerateAll, intervalTicks, intervalTicks);

    if (showActionBar) {
      // The display runs on its own interval, separate from regeneration.
      displayTask = tasks.timer(this::renderAll, displayIntervalTicks, displayIntervalTicks);
    }
  }

  private void regenerateAll() {
    // One timestamp per sweep means every profile prunes against the same instant.
    long now = System.currentTimeMillis();
    for (PlayerProfile profile : profiles.loaded()) {
      Player player = Bukkit.getPlayer(profile.uniqueId());
      // Offline or dead players neither regenerate nor have expired modifiers pruned this tick.
      if (player == null || !player.isOnline() || player.isDead()) {
        continue;
      }
      // Expired stat modifiers are pruned here; if any were removed, pools are clamped again.
      if (profile.stats().pruneExpired(now)) {
        profile.resources().clampAll();
      }
      regenerate(profile, player);
    }
  }

  public void regenerate(PlayerProfile profile, Player player) {
    // Combat-tagged players regenerate at the configured multiplier. A multiplier of zero or below
    // stops all regeneration, health included.
    double multiplier = combat.isTagged(player.getUniqueId()) ? combat.regenerationMultiplier() : 1.0;
    if (multiplier <= 0.0) {
      return;
    }

    for (ResourceType type : ResourceType.values()) {
      // The amount is per interval, not per second. For example, a regeneration stat of 4 with a
      // tag multiplier of 0.5 gives 2 every intervalTicks.
      double amount = profile.stats().get(type.regenerationStat()) * multiplier;
      if (amount <= 0.0) {
        continue;
      }
      // Health bypasses the pool and is written to the player's vanilla health.
      if (type.mirrorsVanilla()) {
        regenerateHealth(profile, player, amount);
      } else {
        profile.resources().give(type, amount);
      }
    }
  }

  private void regenerateHealth(PlayerProfile profile, Player player, double amount) {
    // The cap is the MAX_HEALTH stat, read at this moment.
    double maximum = profile.stats().get(Stat.MAX_HEALTH);
    double current = player.getHealth();
    if (current <= 0.0 || current >= maximum) {
      // Never resurrect a corpse from the tick loop, and skip players already at full health.
      return;
    }
    // Healing never overshoots the maximum. For example, 18 + 5 against 20 sets 20.
    player.setHealth(Math.min(maximum, current + amount));
  }

  private void renderAll() {
    if (actionBarFormat.isBlank()) {
      return;
    }
    for (PlayerProfile profile : profiles.loaded()) {
      Player player = Bukkit.getPlayer(profile.uniqueId());
      if (player == null || !player.isOnline()) {
        continue;
      }
      messages.actionBarRaw(player, renderBar(profile, player));
    }
  }

  /** Builds the action bar for one player without sending it. */
  public Component renderBar(PlayerProfile profile, Player player) {
    ResourcePool pool = profile.resources();
    // Health comes from the live player, while the other resources come from the pool.
    return messages.parse(
        actionBarFormat,
        Placeholders.create()
            .with("health", Numbers.whole(player.getHealth()))
            .with("max_health", Numbers.whole(profile.stats().get(Stat.MAX_HEALTH)))
            .with("mana", Numbers.whole(pool.current(ResourceType.MANA)))
            .with("max_mana", Numbers.whole(pool.maximum(ResourceType.MANA)))
            .with("stamina", Numbers.whole(pool.current(ResourceType.STAMINA)))
            .with("max_stamina", Numbers.whole(pool.maximum(ResourceType.STAMINA)))
            .with("energy", Numbers.whole(pool.current(ResourceType.ENERGY)))
            .with("max_energy", Numbers.whole(pool.maximum(ResourceType.ENERGY)))
            .with("level", profile.level())
            .build());
  }

  /**
   * Charges a single cost, refusing without effect when it cannot be paid in full.
   *
   * <p>On refusal the player is told how much was required and how much they have.
   */
  public boolean charge(PlayerProfile profile, Player player, ResourceType type, double amount) {
    // A zero or negative cost is paid without touching the pool or sending a message.
    if (amount <= 0.0) {
      return true;
    }
    if (profile.resources().consume(type, amount)) {
      return true;
    }
    messages.send(
        player,
        "resources.insufficient",
        Placeholders.create()
            .with("resource", type.defaultName())
            .with("required", Numbers.whole(amount))
            .with("current", Numbers.whole(profile.resources().current(type)))
            .build());
    return false;
  }

  /** Whether every element of a cost set could be paid, without paying any of them. */
  public boolean canAfford(PlayerProfile profile, List<ResourceCost> costs) {
    for (ResourceCost cost : costs) {
      if (!profile.resources().has(cost.type(), cost.amount())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Events another listener already cancelled are skipped.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onRegainHealth(EntityRegainHealthEvent event) {
    if (!suppressVanillaRegen || !(event.getEntity() instanceof Player player)) {
      return;
    }
    // Only natural regeneration is cancelled; every other kind of healing goes through.
    if (event.getRegainReason() != EntityRegainHealthEvent.RegainReason.SATIATED
        && event.getRegainReason() != EntityRegainHealthEvent.RegainReason.REGEN) {
      return;
    }
    // Players without a loaded profile keep vanilla regeneration, since the tick loop does not
    // heal them.
    if (profiles.isLoaded(player.getUniqueId())) {
      event.setCancelled(true);
    }
  }

  @Override
  public void stop() {
    // The listener is removed and both timers are stopped, so nothing runs after stop.
    HandlerList.unregisterAll(this);
    if (regenerationTask != null) {
      regenerationTask.cancel();
    }
    if (displayTask != null) {
      displayTask.cancel();
    }
  }

  /** A single resource cost. */
  public record ResourceCost(ResourceType type, double amount) {}
}
