// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** A display entity's transformation: translation, left rotation, scale, right rotation. */
public final class Transformation {

    private final Vector3f translation;
    private final AxisAngle4f leftRotation;
    private final Vector3f scale;
    private final AxisAngle4f rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new AxisAngle4f(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new AxisAngle4f(rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", left=" + leftRotation + ", scale=" + scale
                + ", right=" + rightRotation + "}";
    }
}
