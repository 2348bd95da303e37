/*
 * Offers each section retrieval submitted to the remote retrieval queue to ClientTerrain.generate
 * first, using the section position and detail byte as given. A non-null future from it becomes
 * the queue's answer and skips the original submission; a null one lets the queue handle the
 * request as usual.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.generation.queues.RemoteWorldRetrievalQueue;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;

import java.util.concurrent.CompletableFuture;

import mobius.seedrenderer.dh.ClientTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands section retrieval requests over to the terrain generated on this client, when it takes them.
 */
@Mixin(value = RemoteWorldRetrievalQueue.class, remap = false)
public class ClientRetrievalMixin {

    /**
     * Injected at the head so that setting a return value cancels the original submission
     * entirely; require = 0 keeps a missing target from failing the load.
     */
    @Inject(method = "submitRetrievalTask", at = @At("HEAD"), cancellable = true, require = 0)
    private void seedrenderer$drawItHereInstead(long sectionPos, byte dataDetail, CallbackInfoReturnable<CompletableFuture<DataSourceRetrievalResult>> info) {
        CompletableFuture<DataSourceRetrievalResult> drawnHere = ClientTerrain.generate(sectionPos, dataDetail);
        // Null means ClientTerrain did not take this position and detail, so the original method
        // continues.
        if (drawnHere != null)
            info.setReturnValue(drawnHere);
    }
}
