// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import java.util.UUID;

/** Who can own a tamed mob. */
public interface AnimalTamer {
    UUID getUniqueId();

    String getName();
}
