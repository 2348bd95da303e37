// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dependencyInjection.SingletonInjector: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dependencyInjection;

import com.seibel.distanthorizons.common.render.openGl.GlDhRenderApiDefinition;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.AbstractDhRenderApiDefinition;

import java.util.HashMap;
import java.util.Map;

public class SingletonInjector {
    /** Starts with the OpenGL render API bound, as DH's client does. */
    public static final SingletonInjector INSTANCE = new SingletonInjector();

    private final Map<Class<?>, Object> bound = new HashMap<>();

    private SingletonInjector() {
        bind(AbstractDhRenderApiDefinition.class, new GlDhRenderApiDefinition());
    }

    public synchronized <T> void bind(Class<T> type, T value) {
        bound.put(type, type.cast(value));
    }

    public synchronized <T> T get(Class<T> type) {
        return type.cast(bound.get(type));
    }
}
