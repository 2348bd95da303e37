/*
 * Brackets each GL terrain shader render call with ExtendedLod.beginTerrainPass and
 * endTerrainPass. The begin call gets the id of this frame's shader program, so the section draws
 * in between belong to that pass.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.GlDhMetaRenderer;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the terrain-shader pass its section draws belong to, leaving the draw itself untouched.
 */
@Mixin(value = GlDhTerrainShaderProgram.class, remap = false)
public abstract class ExtendedLodProgramMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void seedrenderer$beginTerrainPass(CallbackInfo callback) {
        // shaderProgramForThisFrame can be null, and 0 is passed as the id then.
        IDhApiShaderProgram program = GlDhMetaRenderer.INSTANCE.shaderProgramForThisFrame;
        ExtendedLod.beginTerrainPass(program != null ? program.getId() : 0);
    }

    /**
     * RETURN injection runs on each normal exit from render, closing the pass opened at the head.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void seedrenderer$endTerrainPass(CallbackInfo callback) {
        ExtendedLod.endTerrainPass();
    }
}
