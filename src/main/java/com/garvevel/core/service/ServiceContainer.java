/*
 * Keeps one instance per registered class and drives the lifecycle of those instances from the
 * registration order held in a LinkedHashMap. startAll walks that order and records each Service
 * it has started on a stack. stopAll unwinds the stack newest-first and then forgets all
 * registrations. reloadAll revisits every Reloadable in registration order and logs each failure
 * without stopping the walk.
 */
package com.garvevel.core.service;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Minimal, dependency-free service locator.
 *
 * <p>Services are registered by interface/class and later retrieved through
 * {@link #get(Class)}. Registration order is preserved so shutdown can be
 * performed in reverse — the classic bootstrap/teardown contract.
 */
public final class ServiceContainer {

    /**
     * Insertion order here is the start and reload order. An instance is looked up only by the
     * exact class key it was registered under, never by a supertype.
     */
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    /**
     * Used as a stack: push adds to the front, so pop returns the most recently started service
     * first.
     */
    private final Deque<Service> started = new ArrayDeque<>();
    private final Logger logger;

    public ServiceContainer(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public <T> T register(Class<T> type, T instance) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(instance, "instance");
        // putIfAbsent leaves the first registration in place, so a second register call for the
        // same class throws instead of replacing it.
        if (components.putIfAbsent(type, instance) != null) {
            throw new IllegalStateException("A component is already registered for " + type.getName());
        }
        return instance;
    }

    public <T> T get(Class<T> type) {
        Object instance = components.get(type);
        if (instance == null) {
            throw new IllegalStateException("No component registered for " + type.getName());
        }
        return type.cast(instance);
    }

    public <T> Optional<T> find(Class<T> type) {
        // A missing key maps to an empty Optional where get would throw.
        return Optional.ofNullable(components.get(type)).map(type::cast);
    }

    public Collection<Object> components() {
        // An immutable snapshot, so callers cannot change the registry through it.
        return List.copyOf(components.values());
    }

    /** Starts every registered {@link Service} in registration order. */
    public void startAll() throws Exception {
        for (Object component : components.values()) {
            if (component instanceof Service service) {
                long t0 = System.nanoTime();
                // If start throws, the loop ends here and the exception reaches the caller.
                // Services started before it stay on the stack, so stopAll can still stop them.
                service.start();
                started.push(service);
                logger.fine(() -> "Started %s in %.2fms".formatted(
                        service.id(), (System.nanoTime() - t0) / 1_000_000d));
            }
        }
    }

    /** Stops services in reverse start order, isolating failures. */
    public void stopAll() {
        while (!started.isEmpty()) {
            Service service = started.pop();
            try {
                // Throwable is caught so that one failing stop cannot keep the services still
                // below it on the stack from stopping.
                service.stop();
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, "Failed to stop service " + service.id(), throwable);
            }
        }
        // Clearing the map lets the same classes be registered again after shutdown.
        components.clear();
    }

    /** Re-reads configuration on every {@link Reloadable}. */
    public void reloadAll() {
        for (Object component : components.values()) {
            if (component instanceof Reloadable reloadable) {
                try {
                    reloadable.reload();
                } catch (Throwable throwable) {
                    logger.log(Level.SEVERE, "Failed to reload " + component.getClass().getSimpleName(), throwable);
                }
            }
        }
    }
}
