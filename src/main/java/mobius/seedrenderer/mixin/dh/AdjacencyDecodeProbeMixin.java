package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times how long Distant Horizons spends getting adjacent section data, and how long it spends decoding it.
 */
@Mixin(value = FullDataSourceProviderV2.class, remap = false)
public abstract class AdjacencyDecodeProbeMixin {

    // Start of getting the adjacent data for one direction.
    @Inject(method = "getAdjForDirection", at = @At("HEAD"), remap = false)
    private void seedgen$adjStart(CallbackInfoReturnable<Object> callback) {
        // Marks the start of the ADJ stage for one getAdjForDirection call.
        RenderStageProbe.begin(RenderStageProbe.Stage.ADJ);
    }

    /**
     * RETURN covers every normal exit of the method, so each one closes the ADJ stage; a thrown
     * exception exits without reaching this end call.
     */
    @Inject(method = "getAdjForDirection", at = @At("RETURN"), remap = false)
    private void seedgen$adjEnd(CallbackInfoReturnable<Object> callback) {
        RenderStageProbe.end(RenderStageProbe.Stage.ADJ);
    }

    // Start of turning the stored data into an adjacent data source.
    @Inject(method = "createAdjDataSourceFromDto", at = @At("HEAD"), remap = false)
    private void seedgen$decodeStart(CallbackInfoReturnable<Object> callback) {
        RenderStageProbe.begin(RenderStageProbe.Stage.DECODE);
    }

    /**
     * Pairs with the DECODE start above; like the ADJ end, it runs on every normal return but not
     * when the method throws.
     */
    @Inject(method = "createAdjDataSourceFromDto", at = @At("RETURN"), remap = false)
    private void seedgen$decodeEnd(CallbackInfoReturnable<Object> callback) {
        RenderStageProbe.end(RenderStageProbe.Stage.DECODE);
    }
}
