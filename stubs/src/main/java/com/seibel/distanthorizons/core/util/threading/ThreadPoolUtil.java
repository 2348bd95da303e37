// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.threading;

/** DH's pools; none is started in the stand-in, so each getter returns null as DH does before start. */
public final class ThreadPoolUtil {
    private ThreadPoolUtil() {}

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
