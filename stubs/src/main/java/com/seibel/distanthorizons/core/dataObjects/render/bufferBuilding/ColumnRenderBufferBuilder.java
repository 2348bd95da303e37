// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.enums.EDhDirection;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Meshes a section's render datapoints into a LodQuadBuilder, column by column, with its neighbours beside the border. */
public final class ColumnRenderBufferBuilder {
    /** Material id of air, which only carries light and is never drawn. */
    public static final int AIR_MATERIAL = 14;

    private ColumnRenderBufferBuilder() {}

    public static ArrayList<ByteBuffer> makeBuffers(ColumnRenderSource source) {
        return makeBuffers(source, new ColumnRenderSource[4]);
    }

    /** adjacent: the neighbouring sections in CARDINAL_COMPASS order, null where absent. */
    public static ArrayList<ByteBuffer> makeBuffers(ColumnRenderSource source, ColumnRenderSource[] adjacent) {
        LodQuadBuilder builder = new LodQuadBuilder();
        makeLodRenderData(builder, source, adjacent);
        builder.mergeQuads();
        ArrayList<ByteBuffer> buffers = new ArrayList<>();
        ByteBuffer buffer = builder.makeBuffer();
        if (buffer != null) buffers.add(buffer);
        return buffers;
    }

    /** The section's mesh: every column top down, stopping at its first empty datapoint. */
    public static void makeLodRenderData(LodQuadBuilder builder, ColumnRenderSource source, ColumnRenderSource[] adjacent) {
        for (int relX = 0; relX < ColumnRenderSource.WIDTH; relX++) {
            for (int relZ = 0; relZ < ColumnRenderSource.WIDTH; relZ++) {
                for (int i = 0; i < source.verticalSize && ColumnBox.exists(source.get(relX, relZ, i)); i++) {
                    addRenderDataPointToBuilder(source.dataDetail, relX, relZ, source, i, adjacent, builder);
                }
            }
        }
    }

    /** One datapoint's box, each column being 2^detailLevel blocks wide. */
    public static void addRenderDataPointToBuilder(byte detailLevel, int relX, int relZ, ColumnRenderSource source, int i,
            ColumnRenderSource[] adjacent, LodQuadBuilder builder) {
        long data = source.get(relX, relZ, i);
        if (ColumnBox.top(data) <= ColumnBox.bottom(data) || (data >>> 60) == AIR_MATERIAL) return;
        int width = 1 << detailLevel, n = source.verticalSize;
        long[][] columns = new long[4][];
        int[] start = new int[4], count = new int[4];
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) {
            int d = side.compassIndex, x = relX + side.x, z = relZ + side.z;
            ColumnRenderSource from = source;
            if (x < 0 || x >= ColumnRenderSource.WIDTH || z < 0 || z >= ColumnRenderSource.WIDTH) {
                // The neighbour's column on the other side of the border.
                from = adjacent == null ? null : adjacent[d];
                x &= ColumnRenderSource.WIDTH - 1;
                z &= ColumnRenderSource.WIDTH - 1;
            }
            if (from == null) continue;
            columns[d] = from.renderData;
            count[d] = from.verticalSize;
            start[d] = (x * ColumnRenderSource.WIDTH + z) * from.verticalSize;
        }
        ColumnBox.addBoxQuadsToBuilder(builder, relX * width, relZ * width, width, data,
                i == 0 ? 0 : source.get(relX, relZ, i - 1), i + 1 < n ? source.get(relX, relZ, i + 1) : 0,
                columns, start, count, width * ColumnRenderSource.WIDTH);
    }
}
