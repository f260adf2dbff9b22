// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

/** One provider registered for a service type. */
public final class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Class<T> getService() { return service; }

    public T getProvider() { return provider; }

    public Plugin getPlugin() { return plugin; }

    public ServicePriority getPriority() { return priority; }
}
