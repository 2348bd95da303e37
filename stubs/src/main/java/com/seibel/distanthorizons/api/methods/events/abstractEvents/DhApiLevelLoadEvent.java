// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiLevelLoadEvent implements IDhApiEvent<DhApiLevelLoadEvent.EventParam> {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onLevelLoad(input);
    }

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
