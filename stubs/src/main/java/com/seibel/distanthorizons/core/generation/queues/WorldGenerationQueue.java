// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.generation.queues;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives a world generator: one generateLod call per requested section, at most the in-flight window at once. */
public class WorldGenerationQueue implements AutoCloseable {
    private final IDhApiWorldGenerator generator;
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "DH world gen");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger inProgress = new AtomicInteger();
    /** Sections asked for but not yet handed to the generator: at most the in-flight window are handed at once. */
    private final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
    /** DH's generation threads; the in-flight window is a few per thread. */
    public static volatile int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    public WorldGenerationQueue(IDhApiWorldGenerator generator) {
        this.generator = generator;
    }

    /** dataDetail is the section's detail level less 6. */
    public CompletableFuture<DataSourceRetrievalResult> submitRetrievalTask(long sectionPos, byte dataDetail) {
        CompletableFuture<DataSourceRetrievalResult> result = new CompletableFuture<>();
        synchronized (waiting) {
            waiting.add(() -> generate(sectionPos, dataDetail, result));
        }
        startWaitingTasks();
        return result;
    }

    /** How many sections may be generating at once. */
    public int getMaxInFlightTaskCount() {
        int perThread = 2;
        return threadCount * perThread;
    }

    private void startWaitingTasks() {
        while (true) {
            Runnable next;
            synchronized (waiting) {
                if (waiting.isEmpty() || inProgress.get() >= getMaxInFlightTaskCount()) return;
                next = waiting.poll();
                inProgress.incrementAndGet();
            }
            next.run();
        }
    }

    private void generate(long sectionPos, byte dataDetail, CompletableFuture<DataSourceRetrievalResult> result) {
        int width = DhSectionPos.getDetailLevelWidthInBlocks(DhSectionPos.getDetailLevel(sectionPos));
        int x = DhSectionPos.getX(sectionPos);
        int z = DhSectionPos.getZ(sectionPos);
        CompletableFuture<Void> done;
        try {
            generator.preGeneratorTaskStart();
            done = generator.generateLod(x * width >> 4, z * width >> 4, x, z, dataDetail, FullDataSourceV2.createEmpty(sectionPos),
                    EDhApiDistantGeneratorMode.FEATURES, workers,
                    data -> result.complete(DataSourceRetrievalResult.CreateSuccess(sectionPos, (FullDataSourceV2) data)));
        } catch (RuntimeException failure) {
            done = CompletableFuture.failedFuture(failure);
        }
        done.whenComplete((ignored, failure) -> {
            inProgress.decrementAndGet();
            if (failure != null) result.completeExceptionally(failure);
            else result.complete(DataSourceRetrievalResult.CreateFail(sectionPos));
            startWaitingTasks();
        });
    }

    public int getWaitingTaskCount() {
        synchronized (waiting) {
            return waiting.size();
        }
    }

    public int getInProgressTaskCount() {
        return inProgress.get();
    }

    @Override
    public void close() {
        workers.shutdownNow();
    }
}
