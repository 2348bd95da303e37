// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.generation.queues;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives a world generator: one generateLod call per requested section. */
public class WorldGenerationQueue implements AutoCloseable {
    private final IDhApiWorldGenerator generator;
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "DH world gen");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger inProgress = new AtomicInteger();

    public WorldGenerationQueue(IDhApiWorldGenerator generator) {
        this.generator = generator;
    }

    /** dataDetail is the section's detail level less 6. */
    public CompletableFuture<DataSourceRetrievalResult> submitRetrievalTask(long sectionPos, byte dataDetail) {
        int width = DhSectionPos.getDetailLevelWidthInBlocks(DhSectionPos.getDetailLevel(sectionPos));
        int x = DhSectionPos.getX(sectionPos);
        int z = DhSectionPos.getZ(sectionPos);
        CompletableFuture<DataSourceRetrievalResult> result = new CompletableFuture<>();
        inProgress.incrementAndGet();
        generator.preGeneratorTaskStart();
        generator.generateLod(x * width >> 4, z * width >> 4, x, z, dataDetail, FullDataSourceV2.createEmpty(sectionPos),
                        EDhApiDistantGeneratorMode.FEATURES, workers,
                        data -> result.complete(DataSourceRetrievalResult.CreateSuccess(sectionPos, (FullDataSourceV2) data)))
                .whenComplete((done, failure) -> {
                    inProgress.decrementAndGet();
                    if (failure != null) result.completeExceptionally(failure);
                    else result.complete(DataSourceRetrievalResult.CreateFail(sectionPos));
                });
        return result;
    }

    /** Sections are handed to the generator at once, so none wait here. */
    public int getWaitingTaskCount() {
        return 0;
    }

    public int getInProgressTaskCount() {
        return inProgress.get();
    }

    @Override
    public void close() {
        workers.shutdownNow();
    }
}
