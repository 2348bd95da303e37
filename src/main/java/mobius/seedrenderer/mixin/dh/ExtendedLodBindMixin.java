/*
 * After each GL buffer bind, hands the buffer to ExtendedLod.beforeDraw when it carries a LOD
 * scale, so the scale is in place before the draw that follows the bind.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLBuffer;

import mobius.seedrenderer.dh.ExtendedLod;
import mobius.seedrenderer.dh.ScaledLodBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the terrain shader how scaled up the section about to be drawn is.
 */
@Mixin(value = GLBuffer.class, remap = false)
public class ExtendedLodBindMixin {

    @Inject(method = "bind", at = @At("RETURN"))
    private void seedrenderer$pushLodScale(CallbackInfo callback) {
        // The target is GLBuffer, but only buffers given ScaledLodBuffer, vertex buffers through
        // ExtendedLodBufferMixin, pass this test; other buffers bind unchanged.
        if (this instanceof ScaledLodBuffer buffer)
            ExtendedLod.beforeDraw(buffer);
    }
}
