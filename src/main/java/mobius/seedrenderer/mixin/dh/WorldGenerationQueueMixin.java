/*
 * Keeps the queue depth probe bound to each generation queue for that queue's lifetime. The queue
 * is bound once construction finishes and unbound as closing starts.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;

import mobius.seedrenderer.dh.QueueDepthProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WorldGenerationQueue.class, remap = false)
public class WorldGenerationQueueMixin
{
	/**
	 * Binds the depth probe to each queue when it is constructed.
	 */
	@Inject(method = "<init>",
		at = @At("RETURN"))
	private void seedrenderer$bindProbe(CallbackInfo info)
	{
		// Injected at RETURN so that the queue's fields are set before the probe receives it.
		QueueDepthProbe.bind((WorldGenerationQueue) (Object) this);
	}


	@Inject(method = "close",
		at = @At("HEAD"))
	private void seedrenderer$unbindProbe(CallbackInfo info)
	{
		// Injected at HEAD so that the probe is released before the queue runs any of its closing
		// code.
		QueueDepthProbe.unbind((WorldGenerationQueue) (Object) this);
	}
}
