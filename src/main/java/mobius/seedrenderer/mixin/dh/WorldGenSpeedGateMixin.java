package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens DH's generation in-flight window by the throughput preset, and keeps DH's own window while the pending queue is long
 * enough that generation should yield to rendering.
 */
@Mixin(value = WorldGenerationQueue.class, remap = false)
public abstract class WorldGenSpeedGateMixin
{
	@Inject(method = "getMaxInFlightTaskCount", at = @At("RETURN"), cancellable = true, remap = false)
	private void seedgen$scaleInFlight(CallbackInfoReturnable<Integer> callback)
	{
		// At or above RENDER_YIELD_QUEUE waiting tasks, DH's own count is returned unchanged.
		if (((WorldGenerationQueue) (Object) this).getWaitingTaskCount() < ThroughputLimits.RENDER_YIELD_QUEUE)
		{
			// Multiplied in long so the product cannot wrap, then capped at Integer.MAX_VALUE. For
			// example, 4 in flight at a scale of 3 gives 12.
			callback.setReturnValue((int) Math.min(Integer.MAX_VALUE, (long) callback.getReturnValue() * ThroughputLimits.IN_FLIGHT_SCALE));
		}
	}
}
