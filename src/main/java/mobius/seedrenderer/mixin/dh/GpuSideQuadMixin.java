/*
 * Lets the GPU make a Distant Horizons section's side quads in place of DH's CPU meshing. At the
 * head of makeLodRenderData, a section whose GPU result is ready is claimed and GpuMeshQueue's
 * skip flag is set. Otherwise the section's data and its neighbours' facing rows are queued, but
 * only if the section is not already waiting. At return, if the flag is set, it is cleared and the
 * claimed quads are appended to the builder's per-direction lists.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import mobius.seedrenderer.gpu.DhDataFormat;
import mobius.seedrenderer.gpu.GpuMeshQueue;
import mobius.seedrenderer.gpu.GpuSectionInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ColumnRenderBufferBuilder.class, remap = false)
public abstract class GpuSideQuadMixin
{
	/** takes the GPU's side quads for this section when they are ready, else asks the GPU for them */
	@Inject(method = "makeLodRenderData",
		at = @At("HEAD"),
		remap = false)
	private static void seedgen$claimOrQueue(LodQuadBuilder builder, ColumnRenderSource source, ColumnRenderSource[] adjacent, CallbackInfo callback)
	{
		// When the queue cannot take work, nothing is claimed or queued and DH meshes the whole
		// section itself.
		if (!GpuMeshQueue.canQueue())
		{
			return;
		}
		// The claim is tried first, so a finished result is used instead of queuing the section
		// again.
		if (GpuMeshQueue.claim(source.pos))
		{
			GpuMeshQueue.beginSkippingCpuSides();
		}
		else if (!GpuMeshQueue.alreadyWaiting(source.pos))
		{
			// Built only after the waiting check, since building copies every present neighbour's
			// facing row.
			GpuSectionInput input = GpuSectionInput.of(source, adjacent);
			GpuMeshQueue.queue(input.pos(), input.data(), input.slices(), input.detailLevel(),
				input.neighbours(), input.neighbourBase(), input.neighbourSlices());
		}
	}

	/** adds the claimed quads, eight ints each, in place of the side quads DH skipped */
	@Inject(method = "makeLodRenderData",
		at = @At("RETURN"),
		remap = false)
	private static void seedgen$addClaimedQuads(LodQuadBuilder builder, ColumnRenderSource source, ColumnRenderSource[] adjacent, CallbackInfo callback)
	{
		// The flag is set only by a claim at the head, so sections that were not claimed return
		// untouched.
		if (!GpuMeshQueue.skippingCpuSides())
		{
			return;
		}
		GpuMeshQueue.endSkippingCpuSides();
		int[] quads = GpuMeshQueue.claimed();
		IntArrayList[] lists = ((LodQuadBuilderAccessor) builder).seedgen$quads();
		// Each claimed quad takes QUAD_UINTS ints, and the loop bound drops a trailing partial
		// quad.
		for (int o = 0; o + DhDataFormat.QUAD_UINTS <= quads.length; o += DhDataFormat.QUAD_UINTS)
		{
			// Index 6 picks the direction list; ints 0 to 5 are appended, then int 7. For a quad
			// at o=8 with quads[14]=3, lists[3] gets quads[8..13] and then quads[15].
			lists[quads[o + 6]].addElements(lists[quads[o + 6]].size(), quads, o, 6);
			lists[quads[o + 6]].add(quads[o + 7]);
		}
	}
}
