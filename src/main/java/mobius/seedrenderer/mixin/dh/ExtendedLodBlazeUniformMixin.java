/*
 * Replaces the Blaze LOD uniform upload while ExtendedLod.extraLevels() holds. The first tryUpload
 * on a wrapper writes the minimum corner and the section's scale as one vec4, uploads it, records
 * the scale and cancels the original. Otherwise the original method runs.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.common.render.blaze.wrappers.uniform.BlazeLodUniformBufferWrapper;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fills the fourth slot of the LOD section uniform, after the corner position, with the scale of the section being uploaded.
 */
@Mixin(value = BlazeLodUniformBufferWrapper.class, remap = false)
public abstract class ExtendedLodBlazeUniformMixin {

    /**
     * Shadowed so the guard and the mark share the wrapper's own flag, keeping one upload per
     * wrapper.
     */
    @Shadow
    private boolean uploaded;

    @Inject(method = "tryUpload", at = @At("HEAD"), cancellable = true)
    private void seedrenderer$offsetAndScale(LodBufferContainer container, CallbackInfo callback) {
        if (!ExtendedLod.extraLevels() || uploaded)
            return;

        BlazeLodUniformBufferWrapper self = (BlazeLodUniformBufferWrapper) (Object) this;
        self.putVec4f(container.minCornerBlockPos.getX(), container.minCornerBlockPos.getY(), container.minCornerBlockPos.getZ(),
                ExtendedLod.scaleFor(container.pos));
        self.finishAndUpload();
        // Set here because cancelling skips the original method; without it, the next call would
        // write and upload again.
        uploaded = true;

        // scaleFor is asked again with the same position, so the noted scale matches the one
        // written into the uniform.
        ExtendedLod.noteBlazeScale(container.pos, ExtendedLod.scaleFor(container.pos));
        callback.cancel();
    }
}
