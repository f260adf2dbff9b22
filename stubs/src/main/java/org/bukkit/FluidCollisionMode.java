// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** How a ray trace treats fluids. */
public enum FluidCollisionMode {
    NEVER, ALWAYS
}
