// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** An ARGB colour. */
public final class Color {

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int argb) {
        return new Color(argb);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }
}
