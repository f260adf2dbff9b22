// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.attribute;

/** One attribute on one entity. */
public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    /** The value in effect (the base value here: the stand-in applies no modifiers). */
    double getValue();
}
