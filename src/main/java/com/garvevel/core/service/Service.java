package com.garvevel.core.service;

/**
 * A booted subsystem.
 *
 * <p>Services are started in registration order. Shutdown walks the same list
 * in reverse, so dependencies survive their dependants.
 */
public interface Service {

    /**
     * A throw aborts startAll. This service is never added to the stop list, so its stop() is not
     * called.
     */
    void start() throws Exception;

    default void stop() {
        // optional
    }

    /**
     * Used in start timing and stop failure log lines.
     */
    default String id() {
        return getClass().getSimpleName();
    }
}
