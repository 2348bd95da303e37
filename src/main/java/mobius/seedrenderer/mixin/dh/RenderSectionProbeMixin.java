/*
 * Brackets three section methods with probe calls. The fetch and upload stages get a begin mark at
 * entry and an end mark at normal return. The build method records the section's position and
 * measures its own wall time through a per-thread start stamp. The handlers declare only the
 * callback, so they do not read the target methods' parameters.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** times the fetch, upload and build stages of a render section */
@Mixin(value = LodRenderSection.class, remap = false)
public abstract class RenderSectionProbeMixin
{
	/**
	 * Runs before any of the method's own code, so the FETCH span covers everything the method
	 * does.
	 */
	@Inject(method = "getRenderSourceForPos",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$fetchStart(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.FETCH);
	}

	@Inject(method = "getRenderSourceForPos",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$fetchEnd(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.FETCH);
	}

	@Inject(method = "uploadToGpuAsync",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$uploadStart(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.begin(RenderStageProbe.Stage.UPLOAD);
	}

	@Inject(method = "uploadToGpuAsync",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$uploadEnd(CallbackInfoReturnable<Object> callback)
	{
		RenderStageProbe.end(RenderStageProbe.Stage.UPLOAD);
	}

	@Inject(method = "getAndBuildRenderData",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$sectionStart(CallbackInfoReturnable<Object> callback)
	{
		// Kept per thread so that builds running at the same time on different threads keep
		// separate start times.
		seedgen$sectionStartedAt.set(System.nanoTime());
		RenderStageProbe.recordMeshedPosition(((LodRenderSection) (Object) this).pos);
	}

	@Inject(method = "getAndBuildRenderData",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$sectionEnd(CallbackInfoReturnable<Object> callback)
	{
		// This is null when no start was stored on this thread. For a start of 1,000,000 ns and an
		// end of 4,500,000 ns, 3,500,000 ns is reported.
		Long started = seedgen$sectionStartedAt.get();
		if (started != null)
		{
			RenderStageProbe.sectionComplete(System.nanoTime() - started);
		}
	}

	/** start time of the current getAndBuildRenderData call, per thread */
	private static final ThreadLocal<Long> seedgen$sectionStartedAt = new ThreadLocal<>();
}
