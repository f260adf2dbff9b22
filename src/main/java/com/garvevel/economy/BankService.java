package com.garvevel.economy;

import com.garvevel.api.event.ProfileLoadedEvent;
import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.message.Placeholders;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;
import com.garvevel.core.util.Numbers;
import com.garvevel.hook.VaultHook;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * In-game bank: an interest-bearing store that lives alongside, and is <em>not</em> part of, the player's
 * wallet.
 *
 * <p>The wallet is the Vault economy. The bank is its own ledger, persisted through the
 * {@link BankRepository}; money moved into the bank leaves the wallet until it is withdrawn.
 *
 * <p>Interest is compounded lazily rather than by a global ticker. Each account records the moment interest
 * was last applied; whenever the account is touched, the elapsed whole periods are converted to a compounded
 * factor and credited in one step.
 */
public final class BankService implements Service, Reloadable, Listener {

    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final TaskService tasks;
    private final ProfileService profiles;
    private final VaultHook economy;
    private final BankRepository repository;

    /**
     * Holds ledgers only for players whose account has loaded; an entry is removed on quit and
     * written out.
     */
    private final Map<UUID, BankAccount> accounts = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private double interestRate;
    /**
     * One hour in millis, replaced by the configured interval on reload.
     */
    private long interestIntervalMillis = 3_600_000L;
    private double maximumBalance;
    private double baseCapacity;
    private double capacityPerLevel;

    public BankService(Plugin plugin, ConfigService configs, MessageService messages, TaskService tasks,
            ProfileService profiles, VaultHook economy, BankRepository repository) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.tasks = tasks;
        this.profiles = profiles;
        this.economy = economy;
        this.repository = repository;
    }

    @Override
    public void start() {
        reload();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (Player online : Bukkit.getOnlinePlayers()) {
            loadAccount(online.getUniqueId());
        }
    }

    @Override
    public void reload() {
        ConfigFile config = configs.get("economy.yml");
        enabled = config.getBoolean("bank.enabled", true);
        interestRate = Math.max(0.0, config.getDouble("bank.interest-rate", 0.01));
        // Minutes become millis with a one-minute floor: 60 gives 3,600,000, while 0 or a negative
        // value gives 60,000.
        interestIntervalMillis = Math.max(60_000L, config.getLong("bank.interest-interval-minutes", 60L) * 60_000L);
        // 0 means no absolute cap, so capacityOf falls back to the level-based formula.
        maximumBalance = Math.max(0.0, config.getDouble("bank.maximum-balance", 0.0));
        baseCapacity = Math.max(0.0, config.getDouble("bank.base-capacity", 100000.0));
        capacityPerLevel = Math.max(0.0, config.getDouble("bank.capacity-per-level", 5000.0));
    }

    public boolean isEnabled() {
        // Both the config switch and an available Vault economy are required.
        return enabled && economy.isAvailable();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onProfileLoaded(ProfileLoadedEvent event) {
        loadAccount(event.profile().uniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Removing first means later lookups find no account, while the save still runs against
        // the removed object.
        BankAccount account = accounts.remove(event.getPlayer().getUniqueId());
        if (account != null) {
            tasks.async(() -> write(account));
        }
    }

    private void loadAccount(UUID playerId) {
        // The database read runs off the main thread; a failed read is logged and handled like a
        // missing row.
        tasks.supplyAsync(() -> {
            try {
                return repository.load(playerId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load a bank account", exception);
                return Optional.<BankAccount>empty();
            }
        }).thenAccept(loaded -> tasks.sync(() -> {
            // A fresh account starts its interest clock now, so it is owed nothing for earlier
            // time. The map put and the interest pass run on the main thread, for a player still
            // online, as onQuit has no account to remove while the load runs.
            if (Bukkit.getPlayer(playerId) == null) {
                return;
            }
            BankAccount account = loaded.orElseGet(() -> new BankAccount(playerId, 0.0, System.currentTimeMillis()));
            accounts.put(playerId, account);
            applyInterest(account, true);
        }));
    }

    public Optional<BankAccount> accountOf(UUID playerId) {
        return Optional.ofNullable(accounts.get(playerId));
    }

    public double balanceOf(UUID playerId) {
        return accountOf(playerId).map(BankAccount::balance).orElse(0.0);
    }

    /**
     * The current deposit ceiling: the configured absolute cap if set, otherwise a base plus a per-level
     * increment, so a well-leveled character carries a larger reserve.
     */
    public double capacityOf(UUID playerId) {
        if (maximumBalance > 0.0) {
            return maximumBalance;
        }
        PlayerProfile profile = profiles.find(playerId).orElse(null);
        int level = profile == null ? 1 : profile.level();
        // Level 1 or a missing profile gets the base only; with base 100000 and 5000 per level,
        // level 11 gets 150000.
        return baseCapacity + capacityPerLevel * Math.max(0, level - 1);
    }

    /**
     * Compounds interest into the balance for every whole period elapsed since it was last applied.
     *
     * @param announce whether to tell an online owner what they earned
     */
    public double applyInterest(BankAccount account, boolean announce) {
        // The clock is reset even here, so time spent with interest off or an empty balance never
        // earns interest later.
        if (!isEnabled() || interestRate <= 0.0 || account.balance() <= 0.0) {
            account.lastInterestAt(System.currentTimeMillis());
            return 0.0;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - account.lastInterestAt();
        // 0 marks an account that never accrued; starting the clock avoids compounding from the
        // epoch.
        if (account.lastInterestAt() <= 0L) {
            account.lastInterestAt(now);
            return 0.0;
        }
        // Before one whole period has passed the clock is left alone, so the time keeps counting.
        if (elapsed < interestIntervalMillis) {
            return 0.0;
        }
        // Whole periods only: with a 60-minute interval, 150 minutes gives 2 periods. A balance of
        // 1000 at 0.01 over 3 periods compounds to 1000 × 1.030301 = 1030.30.
        long periods = elapsed / interestIntervalMillis;
        double before = account.balance();
        // Compound in one step rather than looping: (1 + r)^n, with the exponent clamped to 720 periods.
        double compounded = before * Math.pow(1.0 + interestRate, Math.min(periods, 720L));
        double ceiling = capacityOf(account.owner());
        // Interest never lifts the balance past the ceiling, and a balance already above it earns
        // 0 instead of being cut.
        double earned = Math.max(0.0, Math.min(compounded, ceiling) - before);
        if (earned > 0.0) {
            account.deposit(earned);
            // deposit() counted the interest as a player deposit; taking it back keeps
            // totalDeposited to money actually paid in.
            account.totalDeposited(account.totalDeposited() - earned);
        }
        // The clock jumps to now rather than to the end of the last whole period, so the leftover
        // 30 minutes of a 150-minute gap are not carried over.
        account.lastInterestAt(now);
        // Saved whenever a period elapsed, even if the ceiling left nothing to earn.
        tasks.async(() -> write(account));
        if (announce && earned > 0.0) {
            Player owner = Bukkit.getPlayer(account.owner());
            if (owner != null && owner.isOnline()) {
                messages.send(owner, "bank.interest", Placeholders.create()
                        .with("amount", economy.format(earned))
                        .with("balance", economy.format(account.balance())).build());
            }
        }
        return earned;
    }

    /** The outcomes of a bank transaction, identical for both directions. */
    public enum Result {
        OK,
        NO_ECONOMY,
        NO_ACCOUNT,
        INVALID_AMOUNT,
        INSUFFICIENT_WALLET,
        INSUFFICIENT_SAVINGS,
        LIMIT_REACHED
    }

    /**
     * Moves {@code amount} from the wallet into the bank.
     *
     * <p>The deposit ceiling is checked before any money moves, so a player who bounces off the limit is
     * never debited for nothing. Interest is folded in first.
     */
    public Result deposit(Player player, double amount) {
        if (!isEnabled()) {
            return notify(player, Result.NO_ECONOMY, 0);
        }
        BankAccount account = accounts.get(player.getUniqueId());
        if (account == null) {
            return notify(player, Result.NO_ACCOUNT, 0);
        }
        if (amount <= 0.0 || Double.isNaN(amount)) {
            return notify(player, Result.INVALID_AMOUNT, 0);
        }
        // Folding interest in first lets the capacity check see the compounded balance.
        applyInterest(account, false);
        double capacity = capacityOf(player.getUniqueId());
        // With capacity 100000 and balance 95000, a deposit of 6000 is refused and 5000 is
        // reported as the room left; notify shows negative room as 0.
        if (account.balance() + amount > capacity) {
            return notify(player, Result.LIMIT_REACHED, capacity - account.balance());
        }
        // A false from either the balance check or the debit is reported as a short wallet.
        if (!economy.has(player, amount) || !economy.withdraw(player, amount)) {
            return notify(player, Result.INSUFFICIENT_WALLET, amount);
        }
        // The ledger is credited only after the wallet debit succeeded.
        account.deposit(amount);
        tasks.async(() -> write(account));
        messages.send(player, "bank.deposited", Placeholders.create()
                .with("amount", economy.format(amount))
                .with("balance", economy.format(account.balance())).build());
        return Result.OK;
    }

    /** Moves {@code amount} from the bank back into the wallet, compounding interest first. */
    public Result withdraw(Player player, double amount) {
        if (!isEnabled()) {
            return notify(player, Result.NO_ECONOMY, 0);
        }
        BankAccount account = accounts.get(player.getUniqueId());
        if (account == null) {
            return notify(player, Result.NO_ACCOUNT, 0);
        }
        if (amount <= 0.0 || Double.isNaN(amount)) {
            return notify(player, Result.INVALID_AMOUNT, 0);
        }
        applyInterest(account, false);
        // The ledger is debited before the wallet is credited; the branch below undoes it if the
        // credit fails.
        if (!account.withdraw(amount)) {
            return notify(player, Result.INSUFFICIENT_SAVINGS, account.balance());
        }
        if (!economy.deposit(player, amount)) {
            // Refund the ledger so a failed credit never loses money.
            account.deposit(amount);
            // account.withdraw raised totalWithdrawn and account.deposit raised totalDeposited;
            // both are taken back so the refund leaves the totals as they were.
            account.totalDeposited(account.totalDeposited() - amount);
            account.totalWithdrawn(account.totalWithdrawn() - amount);
            return notify(player, Result.NO_ECONOMY, 0);
        }
        tasks.async(() -> write(account));
        messages.send(player, "bank.withdrew", Placeholders.create()
                .with("amount", economy.format(amount))
                .with("balance", economy.format(account.balance())).build());
        return Result.OK;
    }

    /** Replaces a balance outright, creating the account if needed. */
    public void setBalance(UUID playerId, double balance) {
        // An existing account keeps its totals and interest clock; a new one starts its clock now.
        BankAccount account = accounts.get(playerId);
        if (account == null) {
            // An account not loaded is set in its stored row; one that loads meanwhile takes the
            // balance as well.
            tasks.runAsync(() -> {
                try {
                    BankAccount stored = repository.load(playerId)
                            .orElseGet(() -> new BankAccount(playerId, 0.0, System.currentTimeMillis()));
                    stored.balance(balance);
                    write(stored);
                } catch (SQLException exception) {
                    plugin.getLogger().log(Level.WARNING, "Unable to load a bank account", exception);
                }
            }).thenRun(() -> tasks.sync(() -> accountOf(playerId).ifPresent(loaded -> loaded.balance(balance))));
            return;
        }
        account.balance(balance);
        tasks.async(() -> write(account));
    }

    /** The richest accounts for a leaderboard, handed to the callback on the main thread. */
    public void loadTop(int limit, Consumer<List<Map.Entry<String, Double>>> callback) {
        // A failed query is logged and hands the callback an empty board; the callback always runs
        // on the main thread.
        tasks.supplyAsync(() -> {
            try {
                return repository.top(limit);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Unable to load the bank leaderboard", exception);
                return List.<Map.Entry<String, Double>>of();
            }
        }).thenAccept(board -> tasks.sync(() -> callback.accept(board)));
    }

    private void write(BankAccount account) {
        try {
            repository.save(account);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Unable to save the bank account of " + account.owner(), exception);
        }
    }

    /**
     * Returns its input so callers can return the call directly; OK sends nothing, and a negative
     * context is shown as 0.
     */
    private Result notify(Player player, Result result, double context) {
        String key = switch (result) {
            case OK -> null;
            case NO_ECONOMY -> "bank.no-economy";
            case NO_ACCOUNT -> "bank.no-account";
            case INVALID_AMOUNT -> "bank.invalid-amount";
            case INSUFFICIENT_WALLET -> "bank.insufficient-wallet";
            case INSUFFICIENT_SAVINGS -> "bank.insufficient-savings";
            case LIMIT_REACHED -> "bank.limit-reached";
        };
        if (key != null) {
            messages.send(player, key, Placeholders.create()
                    .with("amount", economy.format(Math.max(0, context)))
                    .with("balance", economy.format(balanceOf(player.getUniqueId())))
                    .with("capacity", economy.format(capacityOf(player.getUniqueId()))).build());
        }
        return result;
    }

    /** The formatted balance, for placeholders. */
    public String describe(UUID playerId) {
        BankAccount account = accounts.get(playerId);
        // Players without a loaded account show "0".
        return account == null ? "0" : Numbers.format(account.balance());
    }

    @Override
    public void stop() {
        // Unregistering first stops quit events from removing entries while they are written;
        // these writes run on the calling thread, not through tasks.async.
        HandlerList.unregisterAll(this);
        for (BankAccount account : accounts.values()) {
            write(account);
        }
        accounts.clear();
    }
}
