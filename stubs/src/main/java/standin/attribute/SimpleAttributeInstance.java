// Stand-in for the Paper server API, written from the plugin's callers: one attribute value.
package standin.attribute;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/** Holds a base value, starting at the attribute's default. */
public final class SimpleAttributeInstance implements AttributeInstance {

    private double base;

    public SimpleAttributeInstance(Attribute attribute) {
        this.base = attribute.getDefaultValue();
    }

    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public double getValue() { return base; }
}
