/*
 * After DH meshes a section, adds up the ints in every direction list of the builder and reports
 * that total, divided by INTS_PER_QUAD, to RenderStageProbe.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** records how many quads Distant Horizons made for each section it meshed, all directions together */
@Mixin(value = ColumnRenderBufferBuilder.class, remap = false)
public abstract class QuadCountProbeMixin
{
	@Inject(method = "makeLodRenderData",
		at = @At("RETURN"),
		remap = false)
	private static void seedgen$countQuads(LodQuadBuilder builder, ColumnRenderSource source, ColumnRenderSource[] adjacent, CallbackInfo callback)
	{
		// Counts ints rather than quads, then divides once at the end: lists holding three and two
		// quads' worth of ints report 5.
		int ints = 0;
		for (IntArrayList list : ((LodQuadBuilderAccessor) builder).seedgen$quads())
		{
			ints += list.size();
		}
		// Integer division drops any leftover ints that do not make up a whole quad.
		RenderStageProbe.quadsBuilt(ints / LodQuadBuilder.INTS_PER_QUAD);
	}
}
