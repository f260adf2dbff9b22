// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin's main class; the server initialises it before onLoad. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private boolean enabled;

    /** Called once by the server's plugin loader before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override public final String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final Server getServer() { return server; }

    @Override public final boolean isEnabled() { return enabled; }

    /** The command declared under this name (not alias) in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Enables or disables the plugin, running onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public InputStream getResource(String filename) {
        // A null filename is not rejected here, unlike Bukkit, which throws
        // IllegalArgumentException for it.
        URL url = loader instanceof URLClassLoader jar ? jar.findResource(filename) : loader.getResource(filename);
        if (url == null) return null;
        try {
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        // An existing file is skipped silently in this stub, while Bukkit logs a warning that it
        // already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit logs a failed copy at SEVERE and returns, but this stub throws
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public void onLoad() { }

    @Override public void onEnable() { }

    @Override public void onDisable() { }
}
