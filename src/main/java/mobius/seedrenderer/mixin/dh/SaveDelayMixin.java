package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.DelayedFullDataSourceSaveCache;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** replaces DH's 10 second wait before a dirty section is saved with the configured delay */
@Mixin(value = DelayedFullDataSourceSaveCache.class, remap = false)
public class SaveDelayMixin
{
	/**
	 * Only the literal 10000L in writeDataSourceToSaveCache is replaced. SAVE_DELAY_MS is a field
	 * read, not a method call.
	 */
	@ModifyConstant(method = "writeDataSourceToSaveCache",
		constant = @Constant(longValue = 10000L))
	private long seedgen$saveDelay(long dhDelayMs)
	{
		return ThroughputLimits.SAVE_DELAY_MS;
	}
}
