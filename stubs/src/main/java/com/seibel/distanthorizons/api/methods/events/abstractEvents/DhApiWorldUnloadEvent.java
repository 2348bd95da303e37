// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiWorldUnloadEvent implements IDhApiEvent<DhApiWorldUnloadEvent.EventParam> {
    public abstract void onWorldUnload(DhApiEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onWorldUnload(input);
    }

    public static class EventParam {
    }
}
