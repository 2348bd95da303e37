// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.sql.repo;

import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FullDataSourceV2Repo extends AbstractDhRepo<Long, FullDataSourceV2DTO> {
    public FullDataSourceV2Repo(String databaseFile) {
        super(databaseFile, "CREATE TABLE IF NOT EXISTS FullData (DhSectionPos INTEGER PRIMARY KEY, Data BLOB,"
                + " ColumnGenStep BLOB, WorldCompressionMode BLOB, Mapping BLOB, DataChecksum INTEGER,"
                + " DataFormatVersion INTEGER, CompressionMode INTEGER, ApplyToParent INTEGER, ApplyToChildren INTEGER,"
                + " LastModifiedTime INTEGER, CreatedTime INTEGER)");
    }

    @Override
    public String getTableName() {
        return "FullData";
    }

    @Override
    public String getPrimaryKeyName() {
        return "DhSectionPos";
    }

    /** The stored section at pos, as asked for by its neighbour on that side; all of it here. */
    public FullDataSourceV2DTO getAdjByPosAndDirection(long pos, EDhDirection direction) {
        return get(pos);
    }

    /** Replaces into's contents with the section's column generation steps as stored; empty when none is stored. */
    public synchronized void getColumnGenerationStepsForPos(long pos, ByteArrayList into) {
        into.clear();
        try (PreparedStatement query = getConnection().prepareStatement("SELECT ColumnGenStep FROM FullData WHERE DhSectionPos = ?")) {
            query.setLong(1, pos);
            try (ResultSet row = query.executeQuery()) {
                byte[] steps = row.next() ? row.getBytes(1) : null;
                if (steps != null) into.addElements(0, steps);
            }
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    @Override
    protected FullDataSourceV2DTO convertResultSetToDto(ResultSet row) throws SQLException {
        FullDataSourceV2DTO dto = FullDataSourceV2DTO.CreateEmptyDataSourceForDecoding();
        dto.pos = row.getLong(1);
        dto.compressedDataByteArray.addElements(0, row.getBytes(2));
        dto.compressedColumnGenStepByteArray.addElements(0, row.getBytes(3));
        dto.compressedWorldCompressionModeByteArray.addElements(0, row.getBytes(4));
        dto.compressedMappingByteArray.addElements(0, row.getBytes(5));
        dto.dataChecksum = row.getInt(6);
        dto.dataFormatVersion = row.getByte(7);
        dto.compressionModeValue = row.getByte(8);
        dto.applyToParent = row.getBoolean(9);
        dto.applyToChildren = row.getBoolean(10);
        dto.lastModifiedUnixDateTime = row.getLong(11);
        dto.createdUnixDateTime = row.getLong(12);
        return dto;
    }

    @Override
    protected PreparedStatement createSaveStatement(FullDataSourceV2DTO dto) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(
                "INSERT OR REPLACE INTO FullData VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement.setLong(1, dto.pos);
        statement.setBytes(2, dto.compressedDataByteArray.toByteArray());
        statement.setBytes(3, dto.compressedColumnGenStepByteArray.toByteArray());
        statement.setBytes(4, dto.compressedWorldCompressionModeByteArray.toByteArray());
        statement.setBytes(5, dto.compressedMappingByteArray.toByteArray());
        statement.setInt(6, dto.dataChecksum);
        statement.setByte(7, dto.dataFormatVersion);
        statement.setByte(8, dto.compressionModeValue);
        statement.setBoolean(9, dto.applyToParent);
        statement.setBoolean(10, dto.applyToChildren);
        statement.setLong(11, dto.lastModifiedUnixDateTime);
        statement.setLong(12, dto.createdUnixDateTime);
        return statement;
    }
}
