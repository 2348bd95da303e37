// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

/** Reads and writes sections through the repo; every read decodes a fresh copy the caller may close. */
public class FullDataSourceProviderV2 implements AutoCloseable {
    public final FullDataSourceV2Repo repo;

    public FullDataSourceProviderV2(FullDataSourceV2Repo repo) {
        this.repo = repo;
    }

    /** The stored section, or an empty one when none is stored. */
    public FullDataSourceV2 get(long pos) {
        FullDataSourceV2DTO dto = repo.get(pos);
        return dto == null ? FullDataSourceV2.createEmpty(pos) : dto.createDataSource();
    }

    public void update(FullDataSourceV2 source) {
        repo.save(FullDataSourceV2DTO.CreateFromDataSource(source));
    }

    /** The neighbour of pos on that side, or null when it is not stored. */
    public FullDataSourceV2 getAdjForDirection(long pos, EDhDirection direction) {
        FullDataSourceV2DTO dto = repo.getAdjByPosAndDirection(DhSectionPos.getAdjacentPos(pos, direction), direction.opposite());
        return dto == null ? null : createAdjDataSourceFromDto(dto);
    }

    public FullDataSourceV2 createAdjDataSourceFromDto(FullDataSourceV2DTO dto) {
        return dto.createDataSource();
    }

    @Override
    public void close() throws Exception {
        repo.close();
    }
}
