// Stand-in for the PlaceholderAPI plugin, written from the plugin's callers.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** A provider of {@code %identifier_params%} placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of one placeholder ({@code params} is the text after the identifier's underscore), or null. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers under the identifier; false when one of that name is already registered. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregister(this);
    }
}
