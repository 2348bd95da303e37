// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.sql.dto;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A section as stored: its columns, steps and mapping as byte arrays (not compressed here). */
public class FullDataSourceV2DTO implements IBaseDTO<Long> {
    public long pos;
    public final ByteArrayList compressedDataByteArray = new ByteArrayList();
    public final ByteArrayList compressedColumnGenStepByteArray = new ByteArrayList();
    public final ByteArrayList compressedWorldCompressionModeByteArray = new ByteArrayList();
    public final ByteArrayList compressedMappingByteArray = new ByteArrayList();
    public int dataChecksum;
    public byte dataFormatVersion = 1;
    public byte compressionModeValue;
    public boolean applyToParent;
    public boolean applyToChildren;
    public long lastModifiedUnixDateTime;
    public long createdUnixDateTime;

    public static FullDataSourceV2DTO CreateEmptyDataSourceForDecoding() {
        return new FullDataSourceV2DTO();
    }

    public static FullDataSourceV2DTO CreateFromDataSource(FullDataSourceV2 source) {
        FullDataSourceV2DTO dto = new FullDataSourceV2DTO();
        dto.pos = source.pos;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (LongArrayList column : source.dataPoints) {
                out.writeShort(column.size());
                for (int i = 0; i < column.size(); i++) out.writeLong(column.getLong(i));
            }
            dto.compressedDataByteArray.addElements(0, bytes.toByteArray());
            bytes.reset();
            source.mapping.serialize(out);
            dto.compressedMappingByteArray.addElements(0, bytes.toByteArray());
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        dto.compressedColumnGenStepByteArray.addAll(source.columnGenerationSteps);
        dto.compressedWorldCompressionModeByteArray.addAll(source.columnWorldCompressionMode);
        dto.dataChecksum = dto.compressedDataByteArray.hashCode();
        dto.applyToParent = source.applyToParent;
        dto.applyToChildren = source.applyToChildren;
        dto.lastModifiedUnixDateTime = dto.createdUnixDateTime = System.currentTimeMillis();
        return dto;
    }

    /** A fresh data source decoded from the bytes. */
    public FullDataSourceV2 createDataSource() {
        FullDataSourceV2 source = FullDataSourceV2.createEmpty(pos);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(compressedMappingByteArray.toByteArray()));
            FullDataPointIdMap mapping = FullDataPointIdMap.deserialize(in, pos);
            for (int id = 0; id < mapping.size(); id++) {
                source.mapping.addIfNotPresentAndGetId(mapping.getBiomeWrapper(id), mapping.getBlockStateWrapper(id));
            }
            in = new DataInputStream(new ByteArrayInputStream(compressedDataByteArray.toByteArray()));
            for (int i = 0; i < source.dataPoints.length; i++) {
                LongArrayList column = source.dataPoints[i];
                for (int n = in.readUnsignedShort(); n > 0; n--) column.add(in.readLong());
                source.isEmpty &= column.isEmpty();
            }
        } catch (IOException corrupt) {
            throw new UncheckedIOException("section " + pos + " could not be decoded", corrupt);
        }
        copy(compressedColumnGenStepByteArray, source.columnGenerationSteps);
        copy(compressedWorldCompressionModeByteArray, source.columnWorldCompressionMode);
        source.applyToParent = applyToParent;
        source.applyToChildren = applyToChildren;
        return source;
    }

    private static void copy(ByteArrayList from, ByteArrayList to) {
        for (int i = 0; i < Math.min(from.size(), to.size()); i++) to.set(i, from.getByte(i));
    }

    @Override
    public Long getKey() {
        return pos;
    }
}
