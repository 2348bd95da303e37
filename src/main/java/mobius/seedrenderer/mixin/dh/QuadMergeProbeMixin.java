/*
 * Times two LodQuadBuilder stages in RenderStageProbe: MERGE around mergeQuads and SERIALIZE
 * around makeBuffer, each opened at the head and closed at return.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** times the merge stage, the builder joining its quads, and the serialize stage, the builder writing them into a buffer */
@Mixin(value = LodQuadBuilder.class, remap = false)
public abstract class QuadMergeProbeMixin
{
	/**
	 * These handlers are instance methods because mergeQuads and makeBuffer are called on a
	 * builder, unlike the static makeLodRenderData.
	 */
	@Inject(method = "mergeQuads",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$mergeStart(CallbackInfo callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.MERGE);
	}

	@Inject(method = "mergeQuads",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$mergeEnd(CallbackInfo callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.MERGE);
	}

	/**
	 * makeBuffer returns a value, so its handlers take CallbackInfoReturnable, with Object
	 * standing in for the return type.
	 */
	@Inject(method = "makeBuffer",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$serializeStart(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.SERIALIZE);
	}

	/**
	 * Nothing is read from the returned buffer; only the time is taken.
	 */
	@Inject(method = "makeBuffer",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$serializeEnd(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.SERIALIZE);
	}
}
