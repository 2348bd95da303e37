package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * Fills the gap columns of a section's data with data copied down from its stored ancestors.
 */
public final class StandInTerrain
{
	
	/**
	 * Whether the StandInTerrainMixin was applied, as recorded in a system property.
	 */
	public static boolean drawsGaps()
	{
		// True only when the property is set to "true", ignoring case. An unset property reads as
		// false.
		return Boolean.getBoolean("seedrenderer.applied.StandInTerrainMixin");
	}
	
	private StandInTerrain() {}
	
	/**
	 * Returns the provider's data for a position, with its gap columns filled from stored ancestors
	 * up to the root detail level.
	 */
	public static FullDataSourceV2 withGapsFilled(FullDataSourceProviderV2 provider, long pos, byte rootDetailLevel)
	{
		FullDataSourceV2 own = provider.get(pos);
		// Returned as-is when there is no data or no gap, so no ancestor is read.
		if (own == null || !hasGaps(own))
		{
			return own;
		}
		
		try
		{
			// Nearer ancestors come first, so finer data fills the gaps before coarser data does.
			// A position already at the root level skips the loop.
			long ancestor = pos;
			while (DhSectionPos.getDetailLevel(ancestor) < rootDetailLevel)
			{
				ancestor = DhSectionPos.getParentPos(ancestor);
				if (!provider.repo.existsWithKey(ancestor))
				{
					continue;
				}
				FullDataSourceV2 standIn = copiedDown(provider, ancestor, pos);
				if (standIn == null)
				{
					continue;
				}
				try
				{
					fillGaps(own, standIn);
				}
				finally
				{
					standIn.close();
				}
				// Keep climbing while gaps remain; stop once the section is whole.
				if (!hasGaps(own))
				{
					break;
				}
			}
			return own;
		}
		catch (RuntimeException failure)
		{
			// On failure the caller never receives the section, so it is closed here. On success
			// the caller owns it.
			own.close();
			throw failure;
		}
	}
	
	// A gap is a column with no points whose step is empty or down-sampled
	private static boolean isGap(FullDataSourceV2 data, int index)
	{
		// A column that holds points is never a gap, whatever its step says.
		if (!data.dataPoints[index].isEmpty())
		{
			return false;
		}
		byte step = data.columnGenerationSteps.getByte(index);
		return step == EDhApiWorldGenerationStep.EMPTY.value || step == EDhApiWorldGenerationStep.DOWN_SAMPLED.value;
	}
	
	private static boolean hasGaps(FullDataSourceV2 data)
	{
		for (int i = 0; i < data.dataPoints.length; i++)
		{
			if (isGap(data, i))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies an ancestor section down to the target's detail level, one level at a time.
	 */
	private static FullDataSourceV2 copiedDown(FullDataSourceProviderV2 provider, long ancestor, long target)
	{
		FullDataSourceV2 data = provider.get(ancestor);
		if (data == null)
		{
			return null;
		}
		byte targetDetail = DhSectionPos.getDetailLevel(target);
		
		try
		{
			// One detail level down each pass, toward the target
			for (byte detail = (byte) (DhSectionPos.getDetailLevel(ancestor) - 1); detail >= targetDetail; detail--)
			{
				FullDataSourceV2 child = FullDataSourceV2.createEmpty(DhSectionPos.convertToDetailLevel(target, detail));
				try
				{
					child.updateFromDataSource(data);
				}
				catch (RuntimeException failure)
				{
					child.close();
					throw failure;
				}
				// Each intermediate copy is closed as soon as its child exists, so only the final
				// copy is returned open.
				data.close();
				data = child;
			}
			return data;
		}
		catch (RuntimeException failure)
		{
			data.close();
			throw failure;
		}
	}
	
	/**
	 * Copies the stand-in's points into the gap columns of the target, remapping their ids into the
	 * target's own mapping.
	 */
	private static void fillGaps(FullDataSourceV2 own, FullDataSourceV2 standIn)
	{
		if (standIn.isEmpty)
		{
			return;
		}
		
		// The mappings are merged only once a column is actually filled, so the target's mapping
		// stays unchanged when nothing is copied.
		int[] remappedIds = null;
		for (int i = 0; i < own.dataPoints.length; i++)
		{
			LongArrayList from = standIn.dataPoints[i];
			if (from.isEmpty() || !isGap(own, i))
			{
				continue;
			}
			if (remappedIds == null)
			{
				remappedIds = own.mapping.mergeAndReturnRemappedEntityIds(standIn.mapping);
			}
			
			LongArrayList to = own.dataPoints[i];
			for (int j = 0; j < from.size(); j++)
			{
				to.add(FullDataPointUtil.remap(remappedIds, from.getLong(j)));
			}
			
			// Mark the filled column as down-sampled, and the section as holding data
			own.columnGenerationSteps.set(i, EDhApiWorldGenerationStep.DOWN_SAMPLED.value);
			own.isEmpty = false;
		}
	}
	
}
