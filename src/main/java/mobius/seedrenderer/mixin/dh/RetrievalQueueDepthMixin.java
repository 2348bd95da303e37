package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = GeneratedFullDataSourceProvider.class, remap = false)
public class RetrievalQueueDepthMixin
{
	/**
	 * Scales the per-thread request count used when deciding whether another retrieval may be queued now.
	 */
	@ModifyConstant(method = "canQueueRetrievalNow(Z)Z",
		constant = @Constant(intValue = 20))
	private int seedrenderer$deepenRetrievalQueue(int requestsPerThread)
	{
		// For example, a scale of 4 turns 20 into 80. The limit mixin scales the same constant by
		// the same factor, so the two stay consistent.
		return requestsPerThread * ThroughputLimits.QUEUE_SCALE;
	}
}
