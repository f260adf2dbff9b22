// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.plugin;

/** What a plugin's plugin.yml declares about it. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
