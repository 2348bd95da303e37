/*
 * Answers yes at once to the remote provider's canQueueRetrievalNow while
 * ClientTerrain.drawingHere() holds, and otherwise leaves the original check to decide.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.RemoteFullDataSourceProvider;

import mobius.seedrenderer.dh.ClientTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets retrievals be queued right away when this client draws the terrain itself.
 */
@Mixin(value = RemoteFullDataSourceProvider.class, remap = false)
public class ClientGenerationGateMixin {

    /**
     * With require = 0, a build that lacks this method still loads, and the injection then does
     * nothing.
     */
    @Inject(method = "canQueueRetrievalNow", at = @At("HEAD"), cancellable = true, require = 0)
    private void seedrenderer$nothingToWaitFor(CallbackInfoReturnable<Boolean> info) {
        // Only a true result cancels; when false the callback stays untouched, so the original
        // method body runs and answers.
        if (ClientTerrain.drawingHere())
            info.setReturnValue(true);
    }
}
