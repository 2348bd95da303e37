/*
 * Brackets every makeLodRenderData call with a begin and an end of RenderStageProbe's BUILD stage.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** times the build stage: Distant Horizons meshing a section's columns into quads */
@Mixin(value = ColumnRenderBufferBuilder.class, remap = false)
public abstract class QuadBuildProbeMixin
{
	/**
	 * The handler takes only the CallbackInfo, since Mixin lets an injector leave out the target's
	 * arguments.
	 */
	@Inject(method = "makeLodRenderData",
		at = @At("HEAD"),
		remap = false)
	private static void seedgen$buildStart(CallbackInfo callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.BUILD);
	}

	/**
	 * Fires at each normal return; an exception thrown out of makeLodRenderData does not reach
	 * this handler.
	 */
	@Inject(method = "makeLodRenderData",
		at = @At("RETURN"),
		remap = false)
	private static void seedgen$buildEnd(CallbackInfo callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.BUILD);
	}
}
