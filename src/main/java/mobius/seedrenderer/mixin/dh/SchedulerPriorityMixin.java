/*
 * After a DH thread factory makes a thread, sets that thread's priority when the factory's thread
 * name equals DH's render loading name.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.util.threading.DhThreadFactory;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** gives the threads of DH's render loading executor the configured priority */
@Mixin(value = DhThreadFactory.class, remap = false)
public abstract class SchedulerPriorityMixin
{
	/**
	 * Injected at return, so the thread already exists and has been given its name and default
	 * settings.
	 */
	@Inject(method = "newThread", at = @At("RETURN"), remap = false)
	private void seedgen$renderPriority(Runnable task, CallbackInfoReturnable<Thread> callback)
	{
		Thread thread = callback.getReturnValue();
		// Reads the factory's name through ExecutorNameAccessor, so threads from every other DH
		// executor keep their priority.
		if (thread != null && ThreadPoolUtil.RENDER_LOADING_THREAD_NAME.equals(((ExecutorNameAccessor) (Object) this).seedgen$threadName()))
		{
			// Clamped to the range 1 to 10, because setPriority throws outside it; for example, a
			// setting of 12 becomes 10.
			thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(ThroughputLimits.RENDER_PRIORITY, Thread.MAX_PRIORITY)));
		}
	}
}
