// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

/** Providers that plugins publish for each other, by service type. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
