// Stand-in for the Paper server API, written from the plugin's callers.
package standin.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;

/** A floating text; its look is kept but nothing draws it. */
public final class TextDisplayImpl extends BaseEntity implements TextDisplay {
    private Component text = Component.empty();

    TextDisplayImpl(EntityType type, Location location) { super(UUID.randomUUID(), type, location); }


    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }

    /**
     * This setter and the ones below it ignore their argument, unlike Paper, where each changes
     * how the display is drawn.
     */
    @Override public void setBillboard(Billboard billboard) { }

    @Override public void setTransformation(Transformation transformation) { }

    @Override public void setSeeThrough(boolean seeThrough) { }

    @Override public void setShadowed(boolean shadowed) { }

    @Override public void setDefaultBackground(boolean defaultBackground) { }

    @Override public void setBackgroundColor(Color color) { }


    @Override public String getName() { return PlainTextComponentSerializer.plainText().serialize(text); }
}
