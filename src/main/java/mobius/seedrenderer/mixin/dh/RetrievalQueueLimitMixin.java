/*
 * Multiplies the constant 20 inside the provider's maximum retrieval queue count by the shared
 * queue scale.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = GeneratedFullDataSourceProvider.class, remap = false)
public class RetrievalQueueLimitMixin
{
	/**
	 * Scales the per-thread request count used for the maximum retrieval queue size.
	 */
	@ModifyConstant(method = "getMaxRetrievalQueueCount()I",
		constant = @Constant(intValue = 20))
	private static int seedrenderer$deepenRetrievalLimit(int requestsPerThread)
	{
		// The handler is static because the target method is static. With a scale of 4, the 20
		// becomes 80.
		return requestsPerThread * ThroughputLimits.QUEUE_SCALE;
	}
}
