// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.configuration;

/** A root section that may carry a second configuration of default values. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
