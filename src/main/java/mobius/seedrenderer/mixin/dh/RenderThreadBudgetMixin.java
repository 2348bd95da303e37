package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** scales the 1000 ms constant in the render thread task loop to widen the upload budget */
@Mixin(value = RenderThreadTaskHandler.class, remap = false)
public class RenderThreadBudgetMixin
{
	@ModifyConstant(method = "runRenderThreadTasks()V",
		constant = @Constant(intValue = 1000))
	private int seedrenderer$widenUploadBudget(int millisecondsPerSecond)
	{
		// Every int 1000 in the method is multiplied, not just one. For example, a scale of 3
		// turns 1000 into 3000.
		return millisecondsPerSecond * ThroughputLimits.RENDER_BUDGET_SCALE;
	}
}
