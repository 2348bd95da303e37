// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.transformers;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public final class FullDataToRenderDataTransformer {
    private FullDataToRenderDataTransformer() {}

    /** Copies the columns, so the data source may be closed after. */
    public static ColumnRenderSource transformFullDataToRenderSource(FullDataSourceV2 data, IClientLevelWrapper level) {
        LongArrayList[] columns = new LongArrayList[data.dataPoints.length];
        for (int i = 0; i < columns.length; i++) columns[i] = new LongArrayList(data.dataPoints[i]);
        return new ColumnRenderSource(data.pos,
                (byte) (DhSectionPos.getDetailLevel(data.pos) - DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL), columns, data.mapping);
    }
}
