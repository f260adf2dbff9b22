// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.util;

/** Where a ray trace hit. */
public final class RayTraceResult {

    private final Vector hitPosition;

    public RayTraceResult(Vector hitPosition) {
        this.hitPosition = hitPosition.clone();
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }
}
