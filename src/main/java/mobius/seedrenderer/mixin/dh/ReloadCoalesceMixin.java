package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import java.util.concurrent.ConcurrentLinkedQueue;

import mobius.seedrenderer.dh.ReloadCoalescer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LodQuadTree.class, remap = false)
public abstract class ReloadCoalesceMixin
{
	/** hands each reload request to the coalescer instead of queueing it directly */
	@Inject(method = "queuePosToReload",
		at = @At("HEAD"),
		cancellable = true,
		remap = false)
	private void seedgen$captureReload(long pos, CallbackInfo callback)
	{
		ReloadCoalescer.capture(pos);
		// Cancelling means the tree never queues the position here; it reaches the reload queue
		// only when the coalescer flushes it.
		callback.cancel();
	}


	/** releases the captured positions into the tree's reload queue before it is processed */
	@Inject(method = "reloadQueuedSections",
		at = @At("HEAD"),
		remap = false)
	private void seedgen$releaseReloads(CallbackInfo callback)
	{
		ConcurrentLinkedQueue<Long> queue = ((LodQuadTreeAccessor) (Object) this).seedgen$sectionsToReload();
		// Runs at HEAD so that captured positions are already in the queue when the original
		// method starts draining it.
		ReloadCoalescer.flush(queue::add);
	}
}
