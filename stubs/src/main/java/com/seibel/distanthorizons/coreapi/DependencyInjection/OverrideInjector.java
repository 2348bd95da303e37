// Stand-in for Distant Horizons's com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector: only what Seed Renderer calls.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import java.util.HashMap;
import java.util.Map;

public class OverrideInjector {
    private final Map<Class<?>, Object> bound = new HashMap<>();

    public synchronized <T> void bind(Class<T> type, T value) {
        bound.put(type, type.cast(value));
    }

    /** Removes the binding only if it is still this instance. */
    public synchronized <T> void unbind(Class<T> type, T value) {
        bound.remove(type, value);
    }

    public synchronized <T> T get(Class<T> type) {
        return type.cast(bound.get(type));
    }
}
