// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.RemoteFullDataSourceProvider: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile;

import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

/** Asks the server for sections, so it waits until the server takes requests. */
public class RemoteFullDataSourceProvider extends GeneratedFullDataSourceProvider {
    public volatile boolean serverTakesRequests;

    public RemoteFullDataSourceProvider(FullDataSourceV2Repo repo) {
        super(repo);
    }

    @Override
    public boolean canQueueRetrievalNow(boolean generationEnabled) {
        return serverTakesRequests && super.canQueueRetrievalNow(generationEnabled);
    }
}
