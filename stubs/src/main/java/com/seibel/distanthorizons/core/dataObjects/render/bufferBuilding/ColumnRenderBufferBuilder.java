// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** Meshes columns into quads of ColumnBox.INTS_PER_QUAD ints. */
public final class ColumnRenderBufferBuilder {
    private ColumnRenderBufferBuilder() {}

    public static ArrayList<ByteBuffer> makeBuffers(ColumnRenderSource source) {
        IntArrayList quads = new IntArrayList();
        int width = (int) Math.sqrt(source.columns.length);
        for (int i = 0; i < source.columns.length; i++) {
            LongArrayList column = source.columns[i];
            for (int j = 0; j < column.size(); j++) {
                addRenderDataPointToBuilder(source.dataDetail, i / width, i % width, column.getLong(j), quads);
            }
        }
        ArrayList<ByteBuffer> buffers = new ArrayList<>();
        if (!quads.isEmpty()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(quads.size() * Integer.BYTES).order(ByteOrder.nativeOrder());
            for (int i = 0; i < quads.size(); i++) buffer.putInt(quads.getInt(i));
            buffers.add(buffer.flip());
        }
        return buffers;
    }

    /** One column box, each column being 2^detailLevel blocks wide. */
    public static void addRenderDataPointToBuilder(byte detailLevel, int relX, int relZ, long dataPoint, IntArrayList quads) {
        int width = 1 << detailLevel;
        ColumnBox.addBox(quads, relX * width, FullDataPointUtil.getBottomY(dataPoint), relZ * width, width,
                FullDataPointUtil.getHeight(dataPoint));
    }
}
