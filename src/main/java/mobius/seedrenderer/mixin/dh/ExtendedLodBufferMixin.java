package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer;

import mobius.seedrenderer.dh.ScaledLodBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each vertex buffer the LOD scale of the section it holds.
 */
@Mixin(value = GLVertexBuffer.class, remap = false)
public class ExtendedLodBufferMixin implements ScaledLodBuffer {

    /** Read while drawing; volatile so a scale set on another thread is seen. */
    @Unique
    private volatile float seedrenderer$lodScale = 1f;

    /**
     * Starts at 1, meaning unscaled, until a scale is set for this buffer.
     */
    @Override
    public float seedgen$lodScale() {
        return seedrenderer$lodScale;
    }

    /**
     * The value is stored as given; the next draw reads whatever was set last.
     */
    @Override
    public void seedgen$setLodScale(float scale) {
        seedrenderer$lodScale = scale;
    }
}
