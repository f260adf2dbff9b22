// Stand-in for the PlaceholderAPI plugin, written from the plugin's callers.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plugin's presence; expansions register with me.clip.placeholderapi.PlaceholderAPI. */
final class PlaceholderApiPlugin extends JavaPlugin {
}
