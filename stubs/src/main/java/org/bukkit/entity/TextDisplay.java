// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** A floating text. */
public interface TextDisplay extends Display {
    void text(Component text);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);
}
