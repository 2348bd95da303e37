/*
 * After DH meshes a section on the CPU, summarises the quads it built and offers that summary with
 * the section's input to GpuMeshTrial. Every direction gets a quad count. For directions 2 to 5,
 * each quad is also keyed as a whole and by each vertical step it covers, and its y is folded into
 * a min, max, sum and count, which is also passed to recordCpuY. Sections whose sides were claimed
 * from the GPU are skipped.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashSet;
import java.util.Set;

import mobius.seedrenderer.gpu.DhDataFormat;
import mobius.seedrenderer.gpu.GpuMeshQueue;
import mobius.seedrenderer.gpu.GpuMeshTrial;
import mobius.seedrenderer.gpu.GpuSectionInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ColumnRenderBufferBuilder.class, remap = false)
public abstract class GpuTrialCaptureMixin
{
	/** hands the section DH has just meshed on the CPU, with the side quads it made, to the GPU trial */
	@Inject(method = "makeLodRenderData",
		at = @At("RETURN"),
		remap = false)
	private static void seedgen$captureForTrial(LodQuadBuilder builder, ColumnRenderSource source, ColumnRenderSource[] adjacent, CallbackInfo callback)
	{
		/* a section whose sides came from the GPU has no CPU sides to compare */
		if (!GpuMeshTrial.ENABLED || GpuMeshQueue.skippingCpuSides())
		{
			return;
		}
		IntArrayList[] lists = ((LodQuadBuilderAccessor) builder).seedgen$quads();
		int[] perDirection = new int[6];
		// Holds the min, max, sum and count of side-quad y values. Starting at MAX_VALUE and
		// MIN_VALUE lets the first quad set both bounds; with no side quads they stay at those
		// extremes and the count is 0.
		int[] y = {Integer.MAX_VALUE, Integer.MIN_VALUE, 0, 0};
		Set<Long> sideQuads = new HashSet<>();
		Set<Long> coverage = new HashSet<>();
		for (int dir = 0; dir < 6; dir++)
		{
			int[] q = lists[dir].toIntArray();
			perDirection[dir] = q.length / LodQuadBuilder.INTS_PER_QUAD;
			// The dir >= 2 condition keys only the four side directions, so directions 0 and 1 are
			// only counted.
			for (int o = 0; dir >= 2 && o < q.length; o += LodQuadBuilder.INTS_PER_QUAD)
			{
				sideQuads.add(DhDataFormat.quadKey(dir, q[o], q[o + 1], q[o + 2], q[o + 3], q[o + 4]));
				// q[o + 4] acts as a height here: a quad with q[o+1]=10 and q[o+4]=3 adds coverage
				// keys at 10, 11 and 12.
				for (int dy = 0; dy < q[o + 4]; dy++)
				{
					coverage.add(DhDataFormat.coverageKey(dir, q[o], q[o + 1] + dy, q[o + 2]));
				}
				y[0] = Math.min(y[0], q[o + 1]);
				y[1] = Math.max(y[1], q[o + 1]);
				// The sum and count together let a mean y be taken later as y[2] / y[3].
				y[2] += q[o + 1];
				y[3]++;
			}
		}
		// Built by the same GpuSectionInput.of that GpuSideQuadMixin uses to queue GPU work.
		GpuSectionInput input = GpuSectionInput.of(source, adjacent);
		GpuMeshTrial.offer(new GpuMeshTrial.Captured(input.data(), input.slices(), input.neighbours(), input.neighbourBase(),
			input.neighbourSlices(), input.detailLevel(), y[3], input.allSameDetail(), perDirection, sideQuads, coverage));
		GpuMeshTrial.recordCpuY(y);
	}
}
