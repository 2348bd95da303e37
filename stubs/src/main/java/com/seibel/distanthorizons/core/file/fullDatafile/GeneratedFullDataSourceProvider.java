// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import java.util.concurrent.atomic.AtomicInteger;

/** A provider that asks for missing sections: at most 20 retrievals per worker thread in flight. */
public class GeneratedFullDataSourceProvider extends FullDataSourceProviderV2 {
    public static volatile int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    public final AtomicInteger retrievalsInFlight = new AtomicInteger();

    public GeneratedFullDataSourceProvider(FullDataSourceV2Repo repo) {
        super(repo);
    }

    public boolean canQueueRetrievalNow(boolean generationEnabled) {
        int perThread = 20;
        return generationEnabled && retrievalsInFlight.get() < threadCount * perThread;
    }

    public static int getMaxRetrievalQueueCount() {
        int perThread = 20;
        return threadCount * perThread;
    }
}
