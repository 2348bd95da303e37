// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.threading;

/** DH's pools; none is started in the stand-in, so each getter returns null as DH does before start. */
public final class ThreadPoolUtil {
    /** The thread name of the executor that loads generated data into render data. */
    public static final String RENDER_LOADING_THREAD_NAME = "DH Render Loader";

    private ThreadPoolUtil() {}

    /** The render loading executor's threads, at DH's normal priority. */
    public static DhThreadFactory renderLoadingThreadFactory() {
        return new DhThreadFactory(RENDER_LOADING_THREAD_NAME, Thread.NORM_PRIORITY);
    }

    public static PriorityTaskPicker.Executor getWorldGenExecutor() {
        return null;
    }

    public static PriorityTaskPicker.Executor getRenderLoadingExecutor() {
        return null;
    }

    public static PriorityTaskPicker.Executor getFileHandlerExecutor() {
        return null;
    }

    public static PriorityTaskPicker.Executor getChunkToLodBuilderExecutor() {
        return null;
    }

    public static PriorityTaskPicker.Executor getUpdatePropagatorExecutor() {
        return null;
    }
}
