package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/**
 * Marks that real chunk data has arrived whenever DH reports a modified chunk,
 * and lets the save guard checkpoint if it is due.
 */
public final class VisitedTerrainListener extends DhApiChunkModifiedEvent {
    @Override
    public void onChunkModified(DhApiEventParam<DhApiChunkModifiedEvent.EventParam> event) {
        // Marked first, so the checkpoint check already counts this chunk's data.
        DurableSaveGuard.markRealChunkData();
        DurableSaveGuard.maybeCheckpoint();
    }
}
