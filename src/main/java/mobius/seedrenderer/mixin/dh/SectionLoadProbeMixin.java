/*
 * Times each provider get call when the probe is enabled. It marks the LOAD stage at entry and at
 * normal return, and also passes the measured nanoseconds to the probe.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** times how long the provider takes to load a section, when the probe is enabled */
@Mixin(value = FullDataSourceProviderV2.class, remap = false)
public abstract class SectionLoadProbeMixin
{
	@Inject(method = "get",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$loadStart(long pos, CallbackInfoReturnable<Object> callback)
	{
		// Both hooks test the same flag, so with the probe disabled neither the stage marks nor
		// the timestamp are produced.
		if (!RenderStageProbe.ENABLED) { return; }
		RenderStageProbe.begin(RenderStageProbe.Stage.LOAD);
		seedgen$loadStartedAt.set(System.nanoTime());
	}

	@Inject(method = "get",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$loadEnd(long pos, CallbackInfoReturnable<Object> callback)
	{
		if (!RenderStageProbe.ENABLED) { return; }
		RenderStageProbe.end(RenderStageProbe.Stage.LOAD);

		Long started = seedgen$loadStartedAt.get();
		// This is null if no start was stored on this thread, for example when the flag was off at
		// entry.
		if (started != null)
		{
			RenderStageProbe.loadFinished(System.nanoTime() - started);
		}
	}

	/** start time of the current get call, per thread */
	private static final ThreadLocal<Long> seedgen$loadStartedAt = new ThreadLocal<>();
}
