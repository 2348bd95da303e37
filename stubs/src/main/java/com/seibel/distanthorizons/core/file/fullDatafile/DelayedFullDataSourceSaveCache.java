// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.DelayedFullDataSourceSaveCache: only what Seed Renderer's mixins hook.
package com.seibel.distanthorizons.core.file.fullDatafile;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Holds dirty sections and saves each one once, a delay after it was first written; later writes replace the held one. */
public class DelayedFullDataSourceSaveCache implements AutoCloseable {
    private final Consumer<FullDataSourceV2> save;
    private final Map<Long, FullDataSourceV2> dirty = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "DH delayed save");
        thread.setDaemon(true);
        return thread;
    });

    /** The delay the last section written waits before its save, in milliseconds. */
    public volatile long saveDelayMs;

    public DelayedFullDataSourceSaveCache(Consumer<FullDataSourceV2> save) {
        this.save = save;
    }

    public void writeDataSourceToSaveCache(FullDataSourceV2 source) {
        long delayMs = 10000L;
        saveDelayMs = delayMs;
        if (dirty.put(source.pos, source) == null) timer.schedule(() -> saveNow(source.pos), delayMs, TimeUnit.MILLISECONDS);
    }

    private void saveNow(long pos) {
        FullDataSourceV2 source = dirty.remove(pos);
        if (source != null) save.accept(source);
    }

    /** Saves every held section now. */
    @Override
    public void close() {
        dirty.keySet().forEach(this::saveNow);
        timer.shutdownNow();
    }
}
