// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.methods.events.DhApiEventRegister: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps several handlers per event type; firing calls them in registration order. */
public final class DhApiEventRegister {
    private static final Map<Class<?>, List<IDhApiEvent<?>>> HANDLERS = new HashMap<>();

    private DhApiEventRegister() {}

    public static synchronized <T extends IDhApiEvent<?>> void on(Class<T> eventType, T handler) {
        HANDLERS.computeIfAbsent(eventType, type -> new ArrayList<>()).add(eventType.cast(handler));
    }

    @SuppressWarnings("unchecked")
    public static <P> void fireAllEvents(Class<? extends IDhApiEvent<P>> eventType, DhApiEventParam<P> param) {
        List<IDhApiEvent<?>> handlers;
        synchronized (DhApiEventRegister.class) {
            handlers = new ArrayList<>(HANDLERS.getOrDefault(eventType, List.of()));
        }
        for (IDhApiEvent<?> handler : handlers) ((IDhApiEvent<P>) handler).fireEvent(param);
    }
}
