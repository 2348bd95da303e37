// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.generation.queues.RemoteWorldRetrievalQueue: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.generation.queues;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Sends section requests to the server; each completes when answer() brings the server's data. */
public class RemoteWorldRetrievalQueue {
    public final Map<Long, CompletableFuture<DataSourceRetrievalResult>> sentToServer = new ConcurrentHashMap<>();

    public CompletableFuture<DataSourceRetrievalResult> submitRetrievalTask(long sectionPos, byte dataDetail) {
        return sentToServer.computeIfAbsent(sectionPos, pos -> new CompletableFuture<>());
    }

    public void answer(long sectionPos, FullDataSourceV2 data) {
        CompletableFuture<DataSourceRetrievalResult> request = sentToServer.remove(sectionPos);
        if (request != null) request.complete(DataSourceRetrievalResult.CreateSuccess(sectionPos, data));
    }
}
