// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.generation.tasks;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

public final class DataSourceRetrievalResult {
    public final long pos;
    public final FullDataSourceV2 dataSource;
    public final boolean success;

    private DataSourceRetrievalResult(long pos, FullDataSourceV2 dataSource, boolean success) {
        this.pos = pos;
        this.dataSource = dataSource;
        this.success = success;
    }

    public static DataSourceRetrievalResult CreateSuccess(long pos, FullDataSourceV2 dataSource) {
        return new DataSourceRetrievalResult(pos, dataSource, true);
    }

    public static DataSourceRetrievalResult CreateFail(long pos) {
        return new DataSourceRetrievalResult(pos, null, false);
    }
}
