package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** exposes the tree's queue of section positions waiting to be reloaded */
@Mixin(value = LodQuadTree.class, remap = false)
public interface LodQuadTreeAccessor
{
	/**
	 * Returns the field itself rather than a copy. Being a concurrent queue, it can be offered to
	 * from any thread.
	 */
	@Accessor("sectionsToReload")
	ConcurrentLinkedQueue<Long> seedgen$sectionsToReload();
}
