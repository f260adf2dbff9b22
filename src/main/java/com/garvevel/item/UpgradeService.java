package com.garvevel.item;

import com.garvevel.api.event.ItemUpgradeEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.util.ExpressionEvaluator;
import com.garvevel.core.util.Numbers;
import com.garvevel.core.util.Sounds;
import com.garvevel.hook.VaultHook;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.StatService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles upgrading and reforging equipment.
 *
 * <p>Each upgrade attempt costs money and has a chance to succeed. What happens
 * on a failure is configurable: nothing, losing one level, or destroying the
 * item. Items below the configured "safe level" are never harmed by a failure.
 *
 * <p>Chance and cost are formulas, so a server tunes the whole curve from
 * config rather than from here.
 */
public final class UpgradeService implements Service, Reloadable {

    private final ConfigService configs;
    private final MessageService messages;
    private final ItemService items;
    private final StatService stats;
    private final VaultHook economy;

    /**
     * These defaults are the same values reload() falls back to, so behaviour matches before and
     * after the first reload.
     */
    private String chanceFormula = "clamp(0.95 - level * 0.06, 0.05, 1)";
    private String costFormula = "base_cost * pow(1.35, level)";
    private FailurePenalty penalty = FailurePenalty.DOWNGRADE;
    private int safeBelowLevel = 4;
    private String successSound = "entity.player.levelup";
    private String failureSound = "block.anvil_land";

    public UpgradeService(ConfigService configs, MessageService messages, ItemService items, StatService stats,
                          VaultHook economy) {
        this.configs = configs;
        this.messages = messages;
        this.items = items;
        this.stats = stats;
        this.economy = economy;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("items.yml");
        chanceFormula = config.getString("upgrades.success-chance", "clamp(0.95 - level * 0.06, 0.05, 1)");
        costFormula = config.getString("upgrades.cost", "base_cost * pow(1.35, level)");
        // A negative setting is raised to 0. At 0 no level counts as safe, so with DOWNGRADE or
        // DESTROY every failure does harm.
        safeBelowLevel = Math.max(0, config.getInt("upgrades.safe-below-level", 4));
        successSound = config.getString("upgrades.success-sound", "entity.player.levelup");
        failureSound = config.getString("upgrades.failure-sound", "block.anvil_land");

        String configured = config.getString("upgrades.failure-penalty", "downgrade");
        try {
            // Trimmed and upper-cased with a fixed locale, so " destroy " parses the same on any
            // server locale. Unknown names fall back to DOWNGRADE.
            penalty = FailurePenalty.valueOf(configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            penalty = FailurePenalty.DOWNGRADE;
        }

        // Validate the formulas against sample values and fall back to the defaults when invalid.
        Map<String, Double> sample = new HashMap<>();
        // The sample names must match the keys built in variables(), or a valid formula using them
        // would be rejected here.
        sample.put("level", 1.0);
        sample.put("base_cost", 500.0);
        sample.put("item_level", 1.0);
        sample.put("rarity", 1.0);
        if (!ExpressionEvaluator.isValid(chanceFormula, sample)) {
            chanceFormula = "clamp(0.95 - level * 0.06, 0.05, 1)";
        }
        if (!ExpressionEvaluator.isValid(costFormula, sample)) {
            costFormula = "base_cost * pow(1.35, level)";
        }
    }

    /** The upgrade level ceiling for an item, taken from its rarity settings. */
    public int maximumLevel(ItemInstance instance) {
        // The ceiling comes from the item's rarity, so changing rarity settings moves it.
        return items.settingsFor(instance.rarity()).maxUpgradeLevel();
    }

    /** The chance, in [0,1], that the next upgrade attempt succeeds. */
    public double chanceFor(ItemDefinition definition, ItemInstance instance) {
        // A formula that fails to evaluate gives 0.5. The result is then clamped into [0,1]. With
        // the default formula at level 3: 0.95 - 0.18 = 0.77.
        double value = ExpressionEvaluator.evaluateOrDefault(chanceFormula, variables(definition, instance), 0.5);
        return Math.min(1.0, Math.max(0.0, value));
    }

    /** The amount of money the next upgrade attempt costs. */
    public double costFor(ItemDefinition definition, ItemInstance instance) {
        // Failure evaluates to 0 and negatives are raised to 0, so a broken cost formula makes
        // upgrades free. With the default formula, base_cost 500 at level 2: 500 * 1.8225 =
        // 911.25.
        return Math.max(0.0, ExpressionEvaluator.evaluateOrDefault(costFormula, variables(definition, instance), 0.0));
    }

    private Map<String, Double> variables(ItemDefinition definition, ItemInstance instance) {
        Map<String, Double> variables = new HashMap<>(4);
        variables.put("level", (double) instance.upgradeLevel());
        variables.put("base_cost", definition.upgradeCostBase());
        variables.put("item_level", (double) instance.itemLevel());
        // Ordinal plus one puts the first rarity at 1, not 0. Reordering the rarity enum changes
        // every formula that uses it.
        variables.put("rarity", (double) (instance.rarity().ordinal() + 1));
        return variables;
    }

    /** A human summary of the failure penalty, for help text and tooltips. */
    public String penaltyDescription() {
        return switch (penalty) {
            case NONE -> "nothing";
            case DOWNGRADE -> "one upgrade level";
            case DESTROY -> "the item is destroyed";
        };
    }

    /** Whether an item is below the level at which failure can ever hurt it. */
    public boolean isSafeLevel(ItemInstance instance) {
        // With penalty NONE every level counts as safe.
        return penalty == FailurePenalty.NONE || instance.upgradeLevel() < safeBelowLevel;
    }

    /**
     * Attempts to upgrade the item in the player's main hand.
     */
    public Outcome attempt(Player player, PlayerProfile profile) {
        ItemStack stack = player.getInventory().getItemInMainHand();
        ItemInstance instance = items.inspect(stack).orElse(null);
        if (instance == null) {
            return notify(player, Outcome.NOT_UPGRADABLE, null, 0);
        }

        ItemDefinition definition = items.byId(instance.definitionId()).orElse(null);
        // Only categories marked upgradable can be upgraded.
        if (definition == null || !definition.category().isUpgradable()) {
            return notify(player, Outcome.NOT_UPGRADABLE, definition, 0);
        }

        int current = instance.upgradeLevel();
        int maximum = maximumLevel(instance);
        // Using >= also stops items already above a ceiling that was lowered later.
        if (current >= maximum) {
            return notify(player, Outcome.AT_MAXIMUM, definition, 0);
        }

        double chance = chanceFor(definition, instance);
        double cost = costFor(definition, instance);

        // Listeners may change chance and cost. From here on only event.cost() and
        // event.successChance() are used, not the local values.
        ItemUpgradeEvent event = new ItemUpgradeEvent(player, profile, stack, current, current + 1, chance, cost);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return Outcome.CANCELLED;
        }

        // Money is taken whether or not the upgrade succeeds.
        if (event.cost() > 0 && !economy.withdraw(player, event.cost())) {
            return notify(player, Outcome.CANNOT_AFFORD, definition, event.cost());
        }

        // nextDouble() is in [0,1), so a chance of 1 always succeeds and 0 never does.
        boolean success = ThreadLocalRandom.current().nextDouble() < event.successChance();
        if (success) {
            // The level must be set before grantSocketIfEarned, which tests the new level. refresh
            // and recalculate come after all item changes.
            instance.upgradeLevel(current + 1);
            grantSocketIfEarned(instance, definition);
            items.refresh(stack);
            stats.recalculate(profile);
            Sounds.play(player, successSound, 1F, 1.4F);
            return notify(player, Outcome.SUCCESS, definition, event.cost());
        }

        return applyFailure(player, profile, instance, definition, current, event.cost());
    }

    /** Gives a socketable item an extra socket every configured number of levels, up to the cap. */
    private void grantSocketIfEarned(ItemInstance instance, ItemDefinition definition) {
        // Read on every success, not cached by reload().
        int every = configs.get("items.yml").getInt("upgrades.socket-every-levels", 0);
        if (every <= 0 || !definition.category().isSocketable()) {
            return;
        }
        // With every = 5, sockets are granted on reaching 5, 10, 15. Reaching a multiple again
        // after a downgrade grants another, still bounded by the ceiling below.
        if (instance.upgradeLevel() % every != 0) {
            return;
        }
        RaritySettings settings = items.settingsFor(instance.rarity());
        // With 2 rarity sockets and the default cap of 2, the ceiling is 4.
        int ceiling = settings.sockets() + configs.get("items.yml").getInt("upgrades.bonus-socket-cap", 2);
        if (instance.socketCount() < ceiling) {
            instance.resizeSockets(instance.socketCount() + 1);
        }
    }

    private Outcome applyFailure(Player player, PlayerProfile profile, ItemInstance instance,
                                 ItemDefinition definition, int currentLevel, double cost) {
        // The failure sound plays even when the item is safe.
        Sounds.play(player, failureSound, 1F, 0.8F);

        if (isSafeLevel(instance)) {
            return notify(player, Outcome.FAILED_SAFE, definition, cost);
        }

        if (penalty == FailurePenalty.DESTROY) {
            // Remove the stack from the inventory outright.
            player.getInventory().setItemInMainHand(null);
            player.updateInventory();
            stats.recalculate(profile);
            return notify(player, Outcome.FAILED_DESTROYED, definition, cost);
        }

        // Never goes below 0.
        instance.upgradeLevel(Math.max(0, currentLevel - 1));
        // The main-hand stack is fetched again rather than reusing the one inspected in attempt().
        items.refresh(player.getInventory().getItemInMainHand());
        stats.recalculate(profile);
        return notify(player, Outcome.FAILED_DOWNGRADE, definition, cost);
    }

    /**
     * Re-rolls the rolled stats of the item in the player's main hand with a
     * fresh seed, at a configured multiple of its upgrade cost.
     */
    public boolean reforge(Player player, PlayerProfile profile) {
        ItemStack stack = player.getInventory().getItemInMainHand();
        ItemInstance instance = items.inspect(stack).orElse(null);
        if (instance == null) {
            return false;
        }
        ItemDefinition definition = items.byId(instance.definitionId()).orElse(null);
        if (definition == null || !definition.hasRolledStats()) {
            messages.send(player, "items.reforge-impossible");
            return false;
        }

        double multiplier = configs.get("items.yml").getDouble("upgrades.reforge-cost-multiplier", 2.0);
        // With an upgrade cost of 911.25 and the default multiplier: 1822.5. No event is fired for
        // a reforge.
        double cost = costFor(definition, instance) * multiplier;
        if (cost > 0 && !economy.withdraw(player, cost)) {
            messages.send(player, "items.cannot-afford", Placeholders.of("cost", economy.format(cost)));
            return false;
        }

        long seed = ThreadLocalRandom.current().nextLong();
        // The seed is stored on the item and drives the Random, so the same seed reproduces the
        // same rolls.
        instance.seed(seed);
        instance.stats(items.generator().rollStats(definition, items.settingsFor(instance.rarity()), new Random(seed)));
        items.refresh(stack);
        stats.recalculate(profile);
        Sounds.play(player, successSound, 1F, 1.1F);
        messages.send(player, "items.reforged", Placeholders.create()
                .withMarkup("item", definition.displayName())
                .with("cost", economy.format(cost))
                .build());
        return true;
    }

    private Outcome notify(Player player, Outcome outcome, ItemDefinition definition, double cost) {
        // CANCELLED maps to no message, because a listener stopped the attempt.
        String key = switch (outcome) {
            case SUCCESS -> "items.upgrade-success";
            case FAILED_SAFE -> "items.upgrade-failed-safe";
            case FAILED_DOWNGRADE -> "items.upgrade-failed-downgrade";
            case FAILED_DESTROYED -> "items.upgrade-failed-destroyed";
            case NOT_UPGRADABLE -> "items.not-upgradable";
            case AT_MAXIMUM -> "items.upgrade-at-maximum";
            case CANNOT_AFFORD -> "items.cannot-afford";
            case CANCELLED -> null;
        };
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                    .withMarkup("item", definition == null ? "?" : definition.displayName())
                    .with("cost", economy.format(cost))
                    .with("amount", Numbers.format(cost))
                    .build());
        }
        return outcome;
    }

    /** The result of an upgrade attempt. */
    public enum Outcome {
        /** The item is now one level higher. */
        SUCCESS,
        /** Failed, but the item was not damaged. */
        FAILED_SAFE,
        /** Failed; the item lost one upgrade level. */
        FAILED_DOWNGRADE,
        /** Failed; the item was destroyed. */
        FAILED_DESTROYED,
        /** The held item is not an upgradable piece of equipment. */
        NOT_UPGRADABLE,
        /** The item has already reached its rarity's level ceiling. */
        AT_MAXIMUM,
        /** The player could not pay the cost. */
        CANNOT_AFFORD,
        /** A listener cancelled the attempt. */
        CANCELLED
    }

    /** What happens to a failed upgrade. */
    private enum FailurePenalty {
        /** Nothing is lost but the money. */
        NONE,
        /** The item loses one upgrade level. */
        DOWNGRADE,
        /** The item is destroyed. */
        DESTROY
    }
}
