package com.garvevel.hook;

import com.garvevel.core.service.Service;
import com.garvevel.core.util.Numbers;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The wallet: Vault's economy, found in the services manager.
 *
 * <p>Without Vault or an economy provider the hook is unavailable: balances are 0, nothing is
 * taken or paid, and {@link #format} still prints the plain number. A provider that registers
 * after start is picked up on the next call.</p>
 */
public final class VaultHook implements Service {

    private final Plugin plugin;
    /** No Vault types in the constructor or field initialisers: the hook is built without Vault. */
    private volatile Economy economy;
    private volatile boolean vaultMissing;

    public VaultHook(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        if (economy() == null) {
            plugin.getLogger().info("No Vault economy found; prices and money rewards are off.");
        }
    }

    @Override
    public void stop() {
        economy = null;
    }

    public boolean isAvailable() {
        return economy() != null;
    }

    public double balance(OfflinePlayer player) {
        Economy found = economy();
        return found == null ? 0.0D : found.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        Economy found = economy();
        return found != null && found.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        Economy found = economy();
        return found != null && found.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        Economy found = economy();
        return found != null && found.depositPlayer(player, amount).transactionSuccess();
    }

    /** The economy's own format, or the plain number without one. */
    public String format(double amount) {
        Economy found = economy();
        return found == null ? Numbers.format(amount) : found.format(amount);
    }

    private Economy economy() {
        Economy found = economy;
        if (found != null || vaultMissing) {
            return found;
        }
        try {
            RegisteredServiceProvider<Economy> registration =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            found = registration == null ? null : registration.getProvider();
        } catch (NoClassDefFoundError absent) {
            // Vault itself is not installed, so its Economy interface does not exist.
            vaultMissing = true;
        }
        economy = found;
        return found;
    }
}
