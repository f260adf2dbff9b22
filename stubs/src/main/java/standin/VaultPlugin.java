// Stand-in for the Vault plugin, written from the plugin's callers.
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The Vault plugin with an economy provider registered, as a server with an economy plugin holds it. */
final class VaultPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }
}
