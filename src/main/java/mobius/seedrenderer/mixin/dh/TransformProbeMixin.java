/*
 * Marks the TRANSFORM stage around the static full-data-to-render-source transform. This covers
 * calls from any site, including the gap-filling path that calls it directly.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** times the transform from full data to render data */
@Mixin(value = FullDataToRenderDataTransformer.class, remap = false)
public abstract class TransformProbeMixin
{
	/**
	 * The handler is static to match the static target. It takes only the callback and leaves the
	 * transform's arguments unread.
	 */
	@Inject(method = "transformFullDataToRenderSource",
		at = @At("HEAD"),
		remap = false)
	private static void seedgen$transformStart(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.TRANSFORM);
	}

	/**
	 * Fires only on normal returns, so a transform that throws gets no end mark.
	 */
	@Inject(method = "transformFullDataToRenderSource",
		at = @At("RETURN"),
		remap = false)
	private static void seedgen$transformEnd(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.TRANSFORM);
	}
}
