/*
 * Hooks the return of tryMakeAndUploadBuffersAsync and chains ExtendedLod.mark onto the future it
 * gives. Each container therefore reaches mark only after its upload future completes normally.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks each LOD buffer container with its scale once its upload is done.
 */
@Mixin(value = LodBufferContainer.class, remap = false)
public class ExtendedLodStampMixin {

    @Inject(method = "tryMakeAndUploadBuffersAsync", at = @At("RETURN"))
    private static void seedrenderer$markLodScale(long pos, IClientLevelWrapper clientLevelWrapper, ArrayList<ByteBuffer> opaqueBuffers, ArrayList<ByteBuffer> transparentBuffers, CallbackInfoReturnable<CompletableFuture<LodBufferContainer>> callback) {
        CompletableFuture<LodBufferContainer> upload = callback.getReturnValue();
        // A null future means no upload was started, so nothing is chained. thenAccept runs mark
        // on the completing thread, or on this one if the future is already done, and skips it
        // when the future fails.
        if (upload != null)
            upload.thenAccept(ExtendedLod::mark);
    }
}
