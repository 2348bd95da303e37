package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import mobius.seedrenderer.dh.QuadTreeTickProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Times each walk of the quad tree on DH's tick, for the status command. */
@Mixin(value = LodQuadTree.class, remap = false)
public abstract class QuadTreeTickProbeMixin
{
	@Inject(method = "tick",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$walkStart(CallbackInfo callback)
	{
		// Kept per tree instance, so each tree times its own walk.
		seedgen$walkStartedAt = System.nanoTime();
	}

	@Inject(method = "tick",
		at = @At("RETURN"),
		remap = false)
	private void seedgen$walkEnd(CallbackInfo callback)
	{
		// In nanoseconds. A tick that throws records nothing.
		QuadTreeTickProbe.recordWalk(System.nanoTime() - seedgen$walkStartedAt);
	}

	/** When the walk under way started. */
	private long seedgen$walkStartedAt;
}
