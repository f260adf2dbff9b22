package com.garvevel.core.service;

/** Implemented by services whose configuration can be re-applied at runtime. */
public interface Reloadable {
    /**
     * Called by ServiceContainer.reloadAll. A throw is logged there and does not stop other
     * reloads.
     */
    void reload();
}
