/*
 * Passes every file that GlShader.loadFile reads, together with its path, through
 * ExtendedLod.withScale, and returns its result in place of the loaded source.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the extended LOD scaling into the terrain shaders.
 */
@Mixin(value = GlShader.class, remap = false)
public class ExtendedLodShaderMixin {

    /**
     * The target method is static, so the handler is static too; the path is handed on so
     * withScale knows which file it has been given.
     */
    @Inject(method = "loadFile", at = @At("RETURN"), cancellable = true)
    private static void seedrenderer$addLodScale(String path, boolean absoluteFilePath, CallbackInfoReturnable<String> callback) {
        callback.setReturnValue(ExtendedLod.withScale(path, callback.getReturnValue()));
    }
}
