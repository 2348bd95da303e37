package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** exposes the builder's quad lists, one per direction, so quads made elsewhere can be added and DH's own read */
@Mixin(value = LodQuadBuilder.class, remap = false)
public interface LodQuadBuilderAccessor
{
	/**
	 * Indexed by direction, 0 to 5. GpuSideQuadMixin appends to these lists and the probes read
	 * them.
	 */
	@Accessor("quads")
	IntArrayList[] seedgen$quads();
}
