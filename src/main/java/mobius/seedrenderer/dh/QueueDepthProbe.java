/*
 * Builds one-line status strings from Distant Horizons' executors and from the
 * WorldGenerationQueue instances currently bound. threadUsage reports five executors, each as
 * running/queued then completed@average, and appends the names of those that cannot run. summary
 * totals waiting and in-progress tasks across bound queues and adds the render and file queue
 * sizes. A queue counts only between its bind and unbind calls.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;
import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread and queue usage of Distant Horizons' executors and of the world
 * generation queues that are bound here.
 */
public final class QueueDepthProbe
{
    public static String threadUsage()
    {
        StringBuilder usage = new StringBuilder();
        StringBuilder paused = new StringBuilder();
        appendExecutor(usage, paused, "World Gen", ThreadPoolUtil.getWorldGenExecutor());
        appendExecutor(usage, paused, "Render Loader", ThreadPoolUtil.getRenderLoadingExecutor());
        appendExecutor(usage, paused, "IO", ThreadPoolUtil.getFileHandlerExecutor());
        appendExecutor(usage, paused, "LOD Builder", ThreadPoolUtil.getChunkToLodBuilderExecutor());
        appendExecutor(usage, paused, "Propagator", ThreadPoolUtil.getUpdatePropagatorExecutor());
        if (paused.length() != 0)
        {
            usage.append(" (paused:").append(paused).append(')');
        }
        return usage.toString();
    }

    private static void appendExecutor(StringBuilder usage, StringBuilder paused, String name, PriorityTaskPicker.Executor executor)
    {
        if (executor == null)
        {
            return;
        }

        if (usage.length() != 0)
        {
            usage.append(" | ");
        }
        usage.append(name).append(' ').append(executor.getRunningTaskCount()).append('/').append(executor.getQueueSize());

        double averageMs = executor.getAverageRunTimeInMs();
        usage.append(' ').append(executor.getCompletedTaskCount()).append('@');
        // A NaN average prints as a dash; Locale.ROOT keeps the decimal separator a dot whatever
        // the default locale.
        usage.append(Double.isNaN(averageMs) ? "-" : String.format(Locale.ROOT, "%.1fms", averageMs));

        if (!executor.canRun())
        {
            paused.append(' ').append(name);
        }
    }

    /**
     * A concurrent set, so queues can be bound, unbound and iterated from different threads
     * without a lock.
     */
    private static final Set<WorldGenerationQueue> LIVE_QUEUES =
            ConcurrentHashMap.newKeySet();

    private QueueDepthProbe()
    {
    }

    public static void bind(WorldGenerationQueue queue)
    {
        LIVE_QUEUES.add(queue);
    }

    public static void unbind(WorldGenerationQueue queue)
    {
        LIVE_QUEUES.remove(queue);
    }

    /**
     * Waiting and running generation tasks, with the render and file queues
     * and the propagator's limit.
     */
    public static String summary()
    {
        // With nothing bound, returns early without reading the executors.
        if (LIVE_QUEUES.isEmpty())
        {
            return "unbound";
        }

        int waiting = 0;
        int inProgress = 0;
        for (WorldGenerationQueue queue : LIVE_QUEUES)
        {
            waiting += queue.getWaitingTaskCount();
            inProgress += queue.getInProgressTaskCount();
        }

        // The figure after the slash is the propagator's maximum task count halved with integer
        // division, shown beside the file queue size.
        return "waiting=" + waiting
                + " inProgress=" + inProgress
                + " render=" + queueSize(ThreadPoolUtil.getRenderLoadingExecutor())
                + " file=" + queueSize(ThreadPoolUtil.getFileHandlerExecutor())
                + "/" + (FullDataUpdatePropagatorV2.getMaxPropagateTaskCount() / 2);
    }

    private static String queueSize(PriorityTaskPicker.Executor executor)
    {
        // A dash stands for an executor that is null.
        return executor == null ? "-" : Integer.toString(executor.getQueueSize());
    }
}
