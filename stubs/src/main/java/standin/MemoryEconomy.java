// Stand-in for the Vault plugin, written from the plugin's callers.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

/** Balances kept in memory per player, starting at zero. */
final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    /** Sets a balance (the console's money verb). */
    void set(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }
}
