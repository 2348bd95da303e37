package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.StandInTerrain;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fills missing terrain in a section's full data before it is turned into a render source.
 */
@Mixin(value = LodRenderSection.class, remap = false)
public abstract class StandInTerrainMixin
{
	@Shadow
	@Final
	private FullDataSourceProviderV2 fullDataSourceProvider;

	@Shadow
	@Final
	private IClientLevelWrapper clientLevelWrapper;

	@Shadow
	@Final
	private LodQuadTree quadTree;

	@Unique
	private static volatile boolean seedgen$failureLogged;


	/**
	 * When the section's data with gaps filled is available, returns the render source built from it
	 * instead of letting Distant Horizons build one.
	 */
	@Inject(method = "getRenderSourceForPos",
		at = @At("HEAD"),
		cancellable = true,
		remap = false)
	private void seedgen$fillGaps(long pos, EDhDirection direction, CallbackInfoReturnable<ColumnRenderSource> callback)
	{
		/* only directionless lookups are handled; neighbour lookups keep the original path */
		if (direction != null) { return; }

		// Declared outside the try so that the finally block can close it on every path.
		FullDataSourceV2 data = null;
		try
		{
			// A null result means no filled data is available, and the original method then runs
			// unchanged.
			data = StandInTerrain.withGapsFilled(this.fullDataSourceProvider, pos, this.quadTree.treeRootDetailLevel);
			if (data != null)
			{
				// Setting the return value cancels the original method. The data is closed in the
				// finally block right after this transform.
				callback.setReturnValue(FullDataToRenderDataTransformer.transformFullDataToRenderSource(data, this.clientLevelWrapper));
			}
		}
		catch (RuntimeException failure)
		{
			/* fall back to Distant Horizons' own path, logging only the first failure */
			if (!seedgen$failureLogged)
			{
				// The flag is volatile but not atomic, so two threads failing at the same moment
				// may both log.
				seedgen$failureLogged = true;
				SeedRenderer.LOGGER.warn("SeedGen: could not fill a section's missing terrain, drawing it as Distant Horizons would", failure);
			}
		}
		finally
		{
			// Closed after success and after a caught failure alike.
			if (data != null) { data.close(); }
		}
	}
}
