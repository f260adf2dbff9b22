// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plugins by their plugin.yml, enables and disables them, and dispatches events. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Permission node to its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new LinkedHashMap<>();
    private final Map<String, List<String>> softDepends = new LinkedHashMap<>();

    Plugins(StandInServer server) { this.server = server; }

    /** Loads the plugin in a jar file, with its own class loader, which also finds classes in those of the plugins it (soft-)depends on. */
    JavaPlugin loadJar(File jar) {
        try {
            List<String> dependencies = new ArrayList<>();
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Plugins.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException missing) {
                        for (String dependency : dependencies) {
                            JavaPlugin plugin = plugins.get(dependency);
                            try {
                                if (plugin != null) return plugin.getClass().getClassLoader().loadClass(name);
                            } catch (ClassNotFoundException notThere) {
                                // try the next dependency
                            }
                        }
                        throw missing;
                    }
                }
            };
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
            return load(loader, yml, dependencies);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the plugin that a class loader's plugin.yml names (the in-process form). */
    JavaPlugin load(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml on the class path");
        return load(loader, yml, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(ClassLoader loader, URL ymlUrl, List<String> soft) {
        Map<String, Object> yml;
        try (InputStream in = ymlUrl.openStream()) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = String.valueOf(yml.get("name"));
        if (yml.get("softdepend") instanceof List<?> list) list.forEach(s -> soft.add(String.valueOf(s)));
        // Hard dependencies are kept with the soft ones here, so a plugin whose depend entry names
        // an absent plugin still loads and enables, whereas Bukkit refuses to load such a plugin.
        if (yml.get("depend") instanceof List<?> list) list.forEach(s -> soft.add(String.valueOf(s)));
        softDepends.put(name, soft);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of " + name, e);
        }
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> entry : declared.entrySet()) {
            Map<String, Object> spec = entry.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Object rawAliases = spec.getOrDefault("aliases", List.of());
            List<String> aliases = new ArrayList<>();
            if (rawAliases instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a))); else aliases.add(String.valueOf(rawAliases));
            PluginCommand command = new PluginCommand(plugin);
            own.put(entry.getKey(), command);
            for (String label : aliases) commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            commands.put(name.toLowerCase(Locale.ROOT) + ":" + entry.getKey().toLowerCase(Locale.ROOT), command);
        }
        Map<String, Object> permissions = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Object> entry : permissions.entrySet()) {
            Map<String, Object> spec = entry.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            permissionDefaults.put(entry.getKey(), String.valueOf(spec.getOrDefault("default", "op")).toLowerCase(Locale.ROOT));
            if (spec.get("children") instanceof Map<?, ?> children) {
                Map<String, Boolean> map = new LinkedHashMap<>();
                children.forEach((k, v) -> map.put(String.valueOf(k), Boolean.TRUE.equals(v)));
                permissionChildren.put(entry.getKey(), map);
            }
        }
        plugin.init(server, new PluginDescriptionFile(name, String.valueOf(yml.getOrDefault("version", ""))),
                new File(server.folder(), "plugins/" + name), loader, own);
        plugins.put(name, plugin);
        plugin.getLogger().info("Loading " + name + " v" + plugin.getDescription().getVersion());
        plugin.onLoad();
        return plugin;
    }

    /** Adds a plugin the server itself provides (Vault, PlaceholderAPI, LuckPerms). */
    void addBuiltIn(JavaPlugin plugin, String name) {
        plugin.init(server, new PluginDescriptionFile(name, "stand-in"), new File(server.folder(), "plugins/" + name), Plugins.class.getClassLoader(), Map.of());
        plugins.put(name, plugin);
        softDepends.put(name, List.of());
    }

    /** Enables the loaded plugins, each after the ones it (soft-)depends on. */
    void enableAll() {
        Set<String> done = new HashSet<>();
        for (String name : List.copyOf(plugins.keySet())) enable(name, done);
    }

    private void enable(String name, Set<String> done) {
        if (!done.add(name)) return;
        for (String dependency : softDepends.getOrDefault(name, List.of())) if (plugins.containsKey(dependency)) enable(dependency, done);
        JavaPlugin plugin = plugins.get(name);
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + name);
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, error);
            disablePlugin(plugin);
        }
    }

    /** Disables every plugin, the last enabled first. */
    void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    PluginCommand command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    /** Whether a non-op holds a node by the plugin.yml defaults (children of granted nodes included). */
    boolean grantedByDefault(String node, boolean op) {
        // An op holds every node here, even one whose plugin.yml default is false or not op; in
        // Bukkit an op lacks a registered node with either of those defaults.
        if (op) return true;
        for (Map.Entry<String, String> entry : permissionDefaults.entrySet()) {
            boolean granted = entry.getValue().equals("true") || entry.getValue().equals("not op");
            if (!granted) continue;
            if (entry.getKey().equals(node)) return true;
            // Only direct children with value true of a granted node count here; Bukkit follows
            // children recursively and lets a false child deny the node.
            if (Boolean.TRUE.equals(permissionChildren.getOrDefault(entry.getKey(), Map.of()).get(node))) return true;
        }
        return false;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException in this case; this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                Class<?> eventType = method.getParameterTypes()[0];
                method.setAccessible(true);
                handlerList(eventType).register(new RegisteredListener(listener, plugin, handler.priority(),
                        handler.ignoreCancelled(), eventType, event -> {
                            try {
                                method.invoke(listener, event);
                            } catch (InvocationTargetException e) {
                                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                        + " to " + plugin.getName(), e.getCause());
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }));
            }
        }
    }

    /** The handler list that an event class or its nearest superclass declares. */
    private static HandlerList handlerList(Class<?> eventType) {
        for (Class<?> type = eventType; type != null && type != Event.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + eventType.getName());
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, nothing here checks that a synchronous event is called on the main thread
        // or an asynchronous one off it, so a wrong thread gives no IllegalStateException.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            listener.callEvent(event);
        }
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        server.scheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
