// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** An entity that only shows something. */
public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    void setTransformation(Transformation transformation);

    /** How the display turns to face viewers. */
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
