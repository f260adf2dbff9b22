// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers by type; the one of highest priority (the first registered on a tie) is handed out. */
final class Services implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Registering here fires no ServiceRegisterEvent, and unregistering fires no
        // ServiceUnregisterEvent, unlike Bukkit's services manager, which calls both events.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.getPlugin() == plugin); }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> matching = new ArrayList<>();
        for (RegisteredServiceProvider<?> p : providers) if (p.getService() == service) matching.add(p);
        return (RegisteredServiceProvider<T>) matching.stream()
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority))
                .orElse(null);
    }
}
