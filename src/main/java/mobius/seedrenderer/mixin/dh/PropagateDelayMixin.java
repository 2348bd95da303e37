/*
 * Swaps the int constant 1000 in DH's startPropagating for ThroughputLimits.propagateDelayMs().
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** replaces DH's one second between propagation steps with the configured delay */
@Mixin(value = FullDataUpdatePropagatorV2.class, remap = false)
public class PropagateDelayMixin
{
	@ModifyConstant(method = "startPropagating",
		constant = @Constant(intValue = 1000))
	private int seedgen$propagateDelay(int dhDelayMs)
	{
		// Called each time startPropagating reaches that constant, so the value returned at that
		// moment is the one used.
		return ThroughputLimits.propagateDelayMs();
	}
}
