// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.RemoteFullDataSourceProvider: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile;

import com.seibel.distanthorizons.core.generation.queues.RemoteWorldRetrievalQueue;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import java.util.concurrent.CompletableFuture;

/** Asks the server for sections through its remote queue, so it waits until the server takes requests. */
public class RemoteFullDataSourceProvider extends GeneratedFullDataSourceProvider {
    public volatile boolean serverTakesRequests;
    public final RemoteWorldRetrievalQueue queue = new RemoteWorldRetrievalQueue();

    public RemoteFullDataSourceProvider(FullDataSourceV2Repo repo) {
        super(repo);
    }

    @Override
    public boolean canQueueRetrievalNow(boolean generationEnabled) {
        return serverTakesRequests && super.canQueueRetrievalNow(generationEnabled);
    }

    /** Queues the retrieval of a missing section when requests may be queued now, else null (DH asks again later). */
    public CompletableFuture<DataSourceRetrievalResult> queueRetrieval(long sectionPos, byte dataDetail) {
        if (!canQueueRetrievalNow(true)) return null;
        retrievalsInFlight.incrementAndGet();
        return queue.submitRetrievalTask(sectionPos, dataDetail).whenComplete((result, failure) -> retrievalsInFlight.decrementAndGet());
    }
}
