// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiChunkModifiedEvent implements IDhApiEvent<DhApiChunkModifiedEvent.EventParam> {
    public abstract void onChunkModified(DhApiEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        onChunkModified(input);
    }

    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;
        public final int chunkX;
        public final int chunkZ;

        public EventParam(IDhApiLevelWrapper levelWrapper, int chunkX, int chunkZ) {
            this.levelWrapper = levelWrapper;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }
}
