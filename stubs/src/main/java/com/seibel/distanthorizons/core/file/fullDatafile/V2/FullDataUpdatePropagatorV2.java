// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Carries sections that apply to their children down one detail level per step, the steps a delay apart. */
public final class FullDataUpdatePropagatorV2 implements AutoCloseable {
    private final FullDataSourceProviderV2 provider;
    private final Set<Long> queued = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "DH update propagator");
        thread.setDaemon(true);
        return thread;
    });

    public FullDataUpdatePropagatorV2(FullDataSourceProviderV2 provider) {
        this.provider = provider;
        startPropagating();
    }

    public static int getMaxPropagateTaskCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors()) * 2;
    }

    private void startPropagating() {
        int delayMs = 1000;
        timer.scheduleWithFixedDelay(this::propagateStep, delayMs, delayMs, TimeUnit.MILLISECONDS);
    }

    public void queueForPropagation(long pos) {
        queued.add(pos);
    }

    private void propagateStep() {
        for (long pos : List.copyOf(queued)) {
            queued.remove(pos);
            FullDataSourceV2 parent = provider.get(pos);
            byte level = DhSectionPos.getDetailLevel(pos);
            if (!parent.applyToChildren || level <= DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL) continue;
            for (int i = 0; i < 4; i++) {
                long childPos = DhSectionPos.encode((byte) (level - 1), DhSectionPos.getX(pos) * 2 + (i & 1), DhSectionPos.getZ(pos) * 2 + (i >> 1));
                FullDataSourceV2 child = provider.get(childPos);
                child.updateFromDataSource(parent);
                child.applyToChildren = true;
                provider.update(child);
                queued.add(childPos);
            }
        }
    }

    @Override
    public void close() {
        timer.shutdownNow();
    }
}
