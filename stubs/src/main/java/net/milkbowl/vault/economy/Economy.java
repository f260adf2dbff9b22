// Stand-in for the Vault plugin's economy API, written from the plugin's callers.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, registered with the services manager by an economy plugin. */
public interface Economy {

    /** The amount as currency text. */
    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
