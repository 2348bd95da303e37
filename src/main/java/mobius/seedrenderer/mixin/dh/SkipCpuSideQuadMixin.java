package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox;

import mobius.seedrenderer.gpu.GpuMeshQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ColumnBox.class, remap = false)
public abstract class SkipCpuSideQuadMixin
{
	/** skips building the adjacent vertical quad on the CPU while the GPU mesher supplies side quads */
	@Inject(method = "makeAdjVerticalQuad",
		at = @At("HEAD"),
		cancellable = true,
		remap = false)
	private static void seedgen$skipWhenGpuWillSupply(CallbackInfo callback)
	{
		// This is checked on every call; while it is false, Distant Horizons builds the quad as
		// usual.
		if (GpuMeshQueue.skippingCpuSides())
		{
			callback.cancel();
		}
	}
}
