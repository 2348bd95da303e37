// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/** 64x64 columns of data points; column (relX, relZ) is at relX * 64 + relZ. */
public class FullDataSourceV2 implements IDhApiFullDataSource, AutoCloseable {
    public static final int WIDTH = 64;

    public final long pos;
    public final FullDataPointIdMap mapping;
    public final LongArrayList[] dataPoints = new LongArrayList[WIDTH * WIDTH];
    public final ByteArrayList columnGenerationSteps = new ByteArrayList(new byte[WIDTH * WIDTH]);
    public final ByteArrayList columnWorldCompressionMode = new ByteArrayList(new byte[WIDTH * WIDTH]);
    public boolean isEmpty = true;
    public boolean applyToParent = true;
    public boolean applyToChildren = true;

    protected FullDataSourceV2(long pos) {
        this.pos = pos;
        this.mapping = new FullDataPointIdMap(pos);
        for (int i = 0; i < dataPoints.length; i++) dataPoints[i] = new LongArrayList(0);
    }

    public static FullDataSourceV2 createEmpty(long pos) {
        return new FullDataSourceV2(pos);
    }

    @Override
    public int getWidthInDataColumns() {
        return WIDTH;
    }

    /** Stores a copy of the column, top data point first. */
    public void setSingleColumn(LongArrayList column, int relX, int relZ, EDhApiWorldGenerationStep step,
            EDhApiWorldCompressionMode mode) {
        int index = relX * WIDTH + relZ;
        dataPoints[index] = new LongArrayList(column);
        columnGenerationSteps.set(index, step.value);
        columnWorldCompressionMode.set(index, (byte) mode.ordinal());
        isEmpty = false;
    }

    /** From the parent section: its quarter over this one, each parent column into 2x2 columns here. */
    public void updateFromDataSource(FullDataSourceV2 parent) {
        if (parent.pos != DhSectionPos.getParentPos(pos)) {
            throw new IllegalArgumentException("only the parent updates " + DhSectionPos.toString(pos)
                    + ", not " + DhSectionPos.toString(parent.pos));
        }
        int[] remapped = mapping.mergeAndReturnRemappedEntityIds(parent.mapping);
        int offsetX = (DhSectionPos.getX(pos) & 1) * WIDTH / 2;
        int offsetZ = (DhSectionPos.getZ(pos) & 1) * WIDTH / 2;
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < WIDTH; z++) {
                int from = (offsetX + x / 2) * WIDTH + offsetZ + z / 2;
                LongArrayList source = parent.dataPoints[from];
                LongArrayList copy = new LongArrayList(source.size());
                for (int i = 0; i < source.size(); i++) copy.add(FullDataPointUtil.remap(remapped, source.getLong(i)));
                dataPoints[x * WIDTH + z] = copy;
                columnGenerationSteps.set(x * WIDTH + z, parent.columnGenerationSteps.getByte(from));
                columnWorldCompressionMode.set(x * WIDTH + z, parent.columnWorldCompressionMode.getByte(from));
                isEmpty &= copy.isEmpty();
            }
        }
    }

    /** DH returns pooled sources here; nothing is pooled in the stand-in. */
    @Override
    public void close() {
    }
}
