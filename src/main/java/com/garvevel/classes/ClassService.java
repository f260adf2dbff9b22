/*
 * Loads class definitions and settings from classes.yml into an in-memory roster and runs the
 * rules for taking a class. A player selection goes through check, then a cancellable
 * ClassChangeEvent, then an optional Vault withdrawal, and only then changes the profile, grants
 * the kit, records the unlock and recalculates stats. Admin calls go through force, which skips
 * eligibility and cost. The roster and settings are shared by all of these calls and are replaced
 * on each reload. start must run before the listener sees any events.
 */
package com.garvevel.classes;

import com.garvevel.api.event.ClassChangeEvent;
import com.garvevel.api.event.StatsRecalculatedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.Sounds;
import com.garvevel.hook.VaultHook;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.progression.LevelService;
import com.garvevel.stat.ModifierSource;
import com.garvevel.stat.Stat;
import com.garvevel.stat.StatContainer;
import com.garvevel.stat.StatModifier;
import com.garvevel.stat.StatService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Owns the class roster and implements choosing, changing, and clearing
 * a class. Class bonuses are registered as stat modifiers under
 * {@link ModifierSource#CLASS}; the previous class modifiers are removed
 * before new ones are added. Recalculation is event-driven: this service
 * listens to {@link StatsRecalculatedEvent} and appends the class modifiers
 * every time a profile is recalculated.
 *
 * <p>A player may change class a configurable number of times for free,
 * paying a configurable cost (Vault) afterwards. Allocated attributes may
 * be refunded on change when so configured. The starter kit is granted when
 * a player selects a class they have not unlocked before.
 */
  public final class ClassService implements Service, Reloadable, Listener {
    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final StatService stats;
    private final LevelService levels;
    private final VaultHook economy;
    /**
     * Keyed by the id each definition reports, in the order the keys appear under the classes
     * section; ids() keeps that order.
     */
    private final Map<String, RPGClass> roster = new LinkedHashMap<>();
    private final ClassDefinitionLoader loader;

    /**
     * The settings below are overwritten on every reload, so these initial values only hold before
     * the first reload runs.
     */
    private boolean requireClassOnJoin;
    private boolean grantStarterKit;
    private boolean allowClassChange = true;
    private int freeChangesPerPlayer = 1;
    private boolean resetAttributesOnChange;
    private String selectionSound = "entity.player.levelup";

    public ClassService(Plugin plugin, ConfigService configs, MessageService messages, StatService stats,
                        LevelService levels, VaultHook economy) {
      this.plugin = plugin;
      this.configs = configs;
      this.messages = messages;
      this.stats = stats;
      this.levels = levels;
      this.economy = economy;
      this.loader = new ClassDefinitionLoader(plugin.getLogger());
    }

    @Override
    public void start() {
      // Loading comes before listener registration so the roster is filled before any
      // recalculation event can reach onStatsRecalculated.
      reload();
      Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
      // Clearing first drops classes removed from the file; a profile still holding such an id
      // gets an empty classOf and so no class modifiers.
      roster.clear();
      ConfigFile file = configs.get("classes.yml");
      requireClassOnJoin = file.getBoolean("settings.require-class-on-join", true);
      grantStarterKit = file.getBoolean("settings.grant-starter-kit", true);
      allowClassChange = file.getBoolean("settings.allow-class-change", true);
      // Negative values are clamped, so a configured -3 becomes 0 and every change after the first
      // class is paid.
      freeChangesPerPlayer = Math.max(0, file.getInt("settings.free-changes", 1));
      resetAttributesOnChange = file.getBoolean("settings.reset-attributes-on-change", false);
      selectionSound = file.getString("settings.selection-sound", "entity.player.levelup");
      ConfigurationSection classesSection = file.section("classes");
      for (String key : classesSection.getKeys(false)) {
        RPGClass rpgClass = loader.load(key, classesSection.getConfigurationSection(key));
        // A null from the loader means the definition was rejected; it is skipped and left out of
        // the logged count.
        if (rpgClass != null) {
          roster.put(rpgClass.id(), rpgClass);
        }
      }
      plugin.getLogger().info("Loaded " + roster.size() + " class definition(s).");
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    public Optional<RPGClass> byId(String id) {
      // A profile without a class passes null here, which yields empty rather than failing on
      // toLowerCase.
      if (id == null) {
        return Optional.empty();
      }
      return Optional.ofNullable(roster.get(id.toLowerCase(Locale.ROOT)));
    }

    public Optional<RPGClass> classOf(PlayerProfile profile) {
      return byId(profile.classId());
    }

    /** Enabled classes, sorted by menu slot, required level and id for display. */
    public List<RPGClass> available() {
      List<RPGClass> out = new ArrayList<>(roster.size());
      for (RPGClass rpgClass : roster.values()) {
        if (rpgClass.enabled()) {
          out.add(rpgClass);
        }
      }
      // Negative slots are mapped to Integer.MAX_VALUE, so slots 2, -1 and 0 sort as 0, 2, then
      // -1; equal slots fall back to required level, then id.
      out.sort(Comparator
          .comparingInt((RPGClass rpgClass) -> rpgClass.menuSlot() < 0 ? Integer.MAX_VALUE : rpgClass.menuSlot())
          .thenComparingInt(RPGClass::requiredLevel)
          .thenComparing(RPGClass::id));
      return out;
    }

    public List<String> ids() {
      return List.copyOf(roster.keySet());
    }

    // ------------------------------------------------------------------
    // Eligibility & selection
    // ------------------------------------------------------------------

    /** Outcome of checking whether a player may take a class right now. */
    public enum Requirement {
      MET, DISABLED, ALREADY_ACTIVE, LEVEL_TOO_LOW, NO_PERMISSION, CHANGES_DISABLED, CANNOT_AFFORD
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a disabled class reports
     * DISABLED even when the level is also too low, and Vault is asked about funds only once every
     * other check has passed.
     */
    public Requirement check(PlayerProfile profile, Player player, RPGClass rpgClass) {
      if (!rpgClass.enabled()) {
        return Requirement.DISABLED;
      }
      // equalsIgnoreCase returns false for a null classId, so a classless profile never counts as
      // already active.
      if (rpgClass.id().equalsIgnoreCase(profile.classId())) {
        return Requirement.ALREADY_ACTIVE;
      }
      if (profile.hasClass() && !allowClassChange) {
        return Requirement.CHANGES_DISABLED;
      }
      if (profile.level() < rpgClass.requiredLevel()) {
        return Requirement.LEVEL_TOO_LOW;
      }
      if (rpgClass.requiresPermission() && !player.hasPermission(rpgClass.permission())) {
        return Requirement.NO_PERMISSION;
      }
      double cost = costFor(profile, rpgClass);
      if (cost > 0.0 && !economy.has(player, cost)) {
        return Requirement.CANNOT_AFFORD;
      }
      return Requirement.MET;
    }

    /**
     * The cost of taking this class now: nothing for a first class, a
     * previously unlocked class, or within the free-change allowance —
     * otherwise the class's own change cost.
     */
    public double costFor(PlayerProfile profile, RPGClass rpgClass) {
      if (!profile.hasClass()) {
        return 0.0;
      }
      if (profile.hasUnlockedClass(rpgClass.id())) {
        return 0.0;
      }
      // With free-changes at 1, a profile with 0 counted changes pays nothing; once a change is
      // counted, classChanges is 1 and the class's changeCost applies. A class unlocked earlier
      // stays free either way.
      if (profile.classChanges() < freeChangesPerPlayer) {
        return 0.0;
      }
      return rpgClass.changeCost();
    }

    /** Free changes the player has left before paying kicks in. */
    public int freeChangesRemaining(PlayerProfile profile) {
      // With 2 free changes and 5 used, this returns 0 rather than -3.
      return Math.max(0, freeChangesPerPlayer - profile.classChanges());
    }

    /** Try to choose a class; returns the outcome. */
    public Requirement select(PlayerProfile profile, Player player, RPGClass rpgClass) {
      Requirement requirement = check(profile, player, rpgClass);
      if (requirement != Requirement.MET) {
        return requirement;
      }
      // Captured before apply, which sets the class id and would make hasClass true.
      boolean wasClassless = !profile.hasClass();
      // Computed before apply and unlockClass, because both the change counter and the unlock set
      // feed into costFor.
      double cost = costFor(profile, rpgClass);

      ClassChangeEvent event = new ClassChangeEvent(profile, profile.classId(), rpgClass.id(),
          ClassChangeEvent.Reason.SELECTION);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) {
        // A cancelled event is reported as DISABLED; nothing has been charged or changed at this
        // point.
        return Requirement.DISABLED;
      }
      // Withdrawal comes after the event so a cancelled change costs nothing; a failed withdrawal
      // returns before the profile is touched.
      if (cost > 0.0 && !economy.withdraw(player, cost)) {
        return Requirement.CANNOT_AFFORD;
      }
      // Taking a first class does not count as a change, so it does not use up a free change.
      apply(profile, rpgClass, !wasClassless);
      // This must run before unlockClass below, or the class would already count as unlocked and
      // no kit would be granted.
      if (grantStarterKit && !profile.hasUnlockedClass(rpgClass.id())) {
        grantKit(player, rpgClass);
      }
      profile.unlockClass(rpgClass.id());
      if (resetAttributesOnChange && !wasClassless) {
        // The refund happens only on a change, never on the first class.
        int refunded = profile.resetAllocations();
        messages.send(player, "classes.attributes-refunded",
            Placeholders.of("points", refunded));
      }
      stats.recalculate(profile);
      Sounds.play(player, selectionSound, 1.0f, 1.2f);
      // The cost placeholder is formatted even when the cost is 0, so free changes still fill it.
      messages.send(player, wasClassless ? "classes.chosen" : "classes.changed",
          Placeholders.create()
              .withMarkup("class", rpgClass.displayName())
              .with("cost", economy.format(cost))
              .build());
      return Requirement.MET;
    }

    /** Admin override: set or clear a class with no requirement checks. */
    public boolean force(PlayerProfile profile, RPGClass rpgClass) {
      // A null class means clear; the event reason is RESET for a clear and ADMINISTRATIVE for a
      // set.
      ClassChangeEvent event = new ClassChangeEvent(profile, profile.classId(),
          rpgClass == null ? null : rpgClass.id(),
          rpgClass == null ? ClassChangeEvent.Reason.RESET : ClassChangeEvent.Reason.ADMINISTRATIVE);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) {
        return false;
      }
      if (rpgClass == null) {
        profile.classId(null);
        profile.stats().removeSource(ModifierSource.CLASS);
      } else {
        // Admin sets are not counted as changes, so they do not use up the player's free changes,
        // and no kit is granted here.
        apply(profile, rpgClass, false);
        profile.unlockClass(rpgClass.id());
      }
      stats.recalculate(profile);
      return true;
    }

    /**
     * Sets the id and strips the old CLASS modifiers but adds none; new modifiers appear only when
     * stats are recalculated.
     */
    private void apply(PlayerProfile profile, RPGClass rpgClass, boolean countAsChange) {
      profile.classId(rpgClass.id());
      if (countAsChange) {
        profile.incrementClassChanges();
      }
      profile.stats().removeSource(ModifierSource.CLASS);
    }

    private void grantKit(Player player, RPGClass rpgClass) {
      List<StarterItem> kit = rpgClass.starterKit();
      if (kit.isEmpty()) {
        return;
      }
      for (StarterItem entry : kit) {
        ItemStack item = entry.build(messages);
        int slot = entry.slot();
        // A slot is used only if it lies inside the inventory and holds nothing. Otherwise the
        // item, including one with slot -1, goes through addItem, and any leftover is dropped at
        // the player's feet.
        if (slot >= 0 && slot < player.getInventory().getSize() && isEmpty(player.getInventory().getItem(slot))) {
          player.getInventory().setItem(slot, item);
        } else {
          player.getInventory().addItem(item).values()
              .forEach(overflow -> player.getWorld().dropItemNaturally(player.getLocation(), overflow));
        }
      }
      // The items placeholder counts kit entries, not the stack amounts inside them.
      messages.send(player, "classes.kit-granted", Placeholders.create()
          .withMarkup("class", rpgClass.displayName())
          .with("items", kit.size())
          .build());
    }

    private boolean isEmpty(ItemStack item) {
      // Null and air both count as empty, so either slot state can take the item.
      return item == null || item.getType().isAir();
    }

    // ------------------------------------------------------------------
    // Recalculation hook
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL)
    public void onStatsRecalculated(StatsRecalculatedEvent event) {
      PlayerProfile profile = event.profile();
      StatContainer container = profile.stats();
      // Drop whatever the class contributed last time before re-adding.
      container.removeSource(ModifierSource.CLASS);
      RPGClass rpgClass = classOf(profile).orElse(null);
      // The existing CLASS modifiers are already gone here, so a disabled class leaves the profile
      // with no class bonuses even though it keeps the id.
      if (rpgClass == null || !rpgClass.enabled()) {
        return;
      }
      // Built once per event and shared by every bonus and multiplier formula.
      Map<String, Double> variables = variablesFor(profile);
      String label = rpgClass.displayName();
      // The expression argument is unused because bonus looks the formula up again. A result of 0,
      // which includes a formula that failed to evaluate, adds no modifier.
      rpgClass.statBonuses().forEach((stat, expression) -> {
        double amount = rpgClass.bonus(stat, variables);
        if (amount != 0.0) {
          container.add(StatModifier.add(stat, ModifierSource.CLASS, amount, label));
        }
      });
      // A multiplier that evaluates to 0 is skipped, like a bonus of 0, so no formula can produce
      // a zero multiply-total modifier.
      rpgClass.statMultipliers().forEach((stat, expression) -> {
        double amount = rpgClass.multiplier(stat, variables);
        if (amount != 0.0) {
          container.add(StatModifier.multiplyTotal(stat, ModifierSource.CLASS, amount, label));
        }
      });
    }

    /**
     * Variables for class formulas: {@code level}, {@code max_level} and
     * every built-in stat id, taken from the player's base stat values.
     */
    public Map<String, Double> variablesFor(PlayerProfile profile) {
      // Sized for one entry per stat plus level and max_level.
      Map<String, Double> variables = new HashMap<>(Stat.values().length + 2);
      variables.put("level", (double) profile.level());
      variables.put("max_level", (double) levels.maxLevel());
      StatContainer container = profile.stats();
      for (Stat stat : Stat.values()) {
        // Each stat's value comes from base(stat), and the stat id is used as the variable name.
        variables.put(stat.id(), container.base(stat));
      }
      return variables;
    }

    // ------------------------------------------------------------------
    // Settings & messages
    // ------------------------------------------------------------------

    public boolean requiresClassOnJoin() {
      return requireClassOnJoin;
    }

    public boolean allowsClassChange() {
      return allowClassChange;
    }

    /** The message key that corresponds to a {@link Requirement}. */
    public String messageKeyFor(Requirement requirement) {
      // MET maps to the chosen message even for a change; select sends its own chosen or changed
      // message.
      return switch (requirement) {
        case MET -> "classes.chosen";
        case DISABLED -> "classes.unavailable";
        case ALREADY_ACTIVE -> "classes.already-active";
        case LEVEL_TOO_LOW -> "classes.level-too-low";
        case NO_PERMISSION -> "classes.no-permission";
        case CHANGES_DISABLED -> "classes.changes-disabled";
        case CANNOT_AFFORD -> "classes.cannot-afford";
      };
    }

    @Override
    public void stop() {
      // After stop, byId and available return nothing until start reloads the roster.
      HandlerList.unregisterAll(this);
      roster.clear();
    }
  }
