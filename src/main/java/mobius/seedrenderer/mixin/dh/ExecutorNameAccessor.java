package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.util.threading.DhThreadFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** exposes the name a DH thread factory gives its threads, which tells its executor apart */
@Mixin(value = DhThreadFactory.class, remap = false)
public interface ExecutorNameAccessor
{
	/**
	 * SchedulerPriorityMixin reads this to pick out the render loading executor's factory.
	 */
	@Accessor("threadName")
	String seedgen$threadName();
}
