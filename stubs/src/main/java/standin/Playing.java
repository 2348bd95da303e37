// The start's part for jobs 11 and 12: DH's side of the throughput limits, and what DH does while the player plays.
package standin;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.DelayedFullDataSourceSaveCache;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;
import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import net.minecraft.world.level.Level;

/** After the LODs: one line of DH's limits as its own (woven) methods give them. */
public final class Playing {
    private Playing() {
    }

    public static void show(Host host) {
        System.out.println(limits(host));
    }

    /** DH's retrieval queue cap, generation window, render loader priority, render-thread budget and save delay. */
    public static String limits(Host host) {
        int inFlight;
        try (WorldGenerationQueue queue = new WorldGenerationQueue(host.generator(Level.OVERWORLD))) {
            inFlight = queue.getMaxInFlightTaskCount();
        }
        RenderThreadTaskHandler tasks = new RenderThreadTaskHandler();
        tasks.runRenderThreadTasks();
        long saveDelay;
        try (DelayedFullDataSourceSaveCache cache = new DelayedFullDataSourceSaveCache(saved -> { })) {
            cache.writeDataSourceToSaveCache(FullDataSourceV2.createEmpty(0));
            saveDelay = cache.saveDelayMs;
        }
        return "DH's limits: retrieval queue cap " + GeneratedFullDataSourceProvider.getMaxRetrievalQueueCount() + ", generation in flight "
                + inFlight + ", render loader priority " + ThreadPoolUtil.renderLoadingThreadFactory().newThread(() -> { }).getPriority()
                + ", render-thread budget " + tasks.frameBudgetMs + " ms a frame at " + tasks.targetFps + " fps, save delay " + saveDelay + " ms";
    }
}
