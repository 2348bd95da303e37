/*
 * Rewrites the shader source returned by the Blaze3D shader config lookup. The shader's identifier
 * and original text are passed to ExtendedLod.withBlazeScale, and its result replaces the original
 * text.
 */
package mobius.seedrenderer.mixin.dh;

import com.mojang.blaze3d.shaders.ShaderType;

import mobius.seedrenderer.dh.ExtendedLod;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the LOD scaling into the Blaze3D terrain shaders.
 */
@Mixin(ShaderManager.Configs.class)
public class ExtendedLodBlazeShaderMixin {

    /**
     * Injected at RETURN and cancellable, so the loaded source can be read from the callback and
     * swapped; the identifier string tells withBlazeScale which shader it is given.
     */
    @Inject(method = "getShader", at = @At("RETURN"), cancellable = true)
    private void seedrenderer$addLodScale(Identifier identifier, ShaderType type, CallbackInfoReturnable<String> callback) {
        callback.setReturnValue(ExtendedLod.withBlazeScale(identifier.toString(), callback.getReturnValue()));
    }
}
