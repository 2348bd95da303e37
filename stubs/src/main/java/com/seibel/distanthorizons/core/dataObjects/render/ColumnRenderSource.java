// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * A section's columns ready to mesh, of data detail dataDetail: 64 x 64 columns of verticalSize render datapoints,
 * index (x * 64 + z) * verticalSize + i, top first, 0 past a column's end. A datapoint is sky light bits 0-3, block
 * light 4-7, bottom Y 8-19, top Y 20-31 (up from the level's minimum), colour RGB 32-55, alpha 56-59, material 60-63.
 */
public class ColumnRenderSource {
    public static final int WIDTH = 64;
    public final long pos;
    public final byte dataDetail;
    /** The full-data columns it was made from. */
    public final LongArrayList[] columns;
    public final int verticalSize;
    public final long[] renderData;

    public ColumnRenderSource(long pos, byte dataDetail, LongArrayList[] columns) {
        this(pos, dataDetail, columns, null);
    }

    /** Air (by mapping) is left out; the colour comes from the block's name, water is see-through. */
    public ColumnRenderSource(long pos, byte dataDetail, LongArrayList[] columns, FullDataPointIdMap mapping) {
        this.pos = pos;
        this.dataDetail = dataDetail;
        this.columns = columns;
        LongArrayList[] points = new LongArrayList[columns.length];
        int most = 1;
        for (int c = 0; c < columns.length; c++) {
            points[c] = new LongArrayList();
            for (long full : columns[c]) {
                String block = mapping == null ? "id" + FullDataPointUtil.getId(full)
                        : String.valueOf(mapping.getBlockStateWrapper(FullDataPointUtil.getId(full)));
                int bottom = FullDataPointUtil.getBottomY(full), height = FullDataPointUtil.getHeight(full);
                if (block.endsWith("air") || height == 0) continue;
                long colour = (block.hashCode() & 0xFFFFFFL) | (block.contains("water") ? 7L : 15L) << 24;
                points[c].add(colour << 32 | FullDataPointUtil.getSkyLight(full) | FullDataPointUtil.getBlockLight(full) << 4
                        | (long) bottom << 8 | (long) Math.min(bottom + height, 4095) << 20);
            }
            most = Math.max(most, points[c].size());
        }
        this.verticalSize = most;
        this.renderData = new long[WIDTH * WIDTH * most];
        for (int c = 0; c < columns.length; c++) points[c].getElements(0, renderData, c * most, points[c].size());
    }

    /** A source of datapoints already in render form. */
    public ColumnRenderSource(long pos, byte dataDetail, int verticalSize, long[] renderData) {
        this.pos = pos;
        this.dataDetail = dataDetail;
        this.columns = new LongArrayList[0];
        this.verticalSize = verticalSize;
        this.renderData = renderData;
    }

    public long get(int relX, int relZ, int i) {
        return renderData[(relX * WIDTH + relZ) * verticalSize + i];
    }
}
