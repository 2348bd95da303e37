// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.render.RenderThreadTaskHandler: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.render;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Runs queued tasks on the render thread, within a 1000 / fps millisecond budget per frame. */
public class RenderThreadTaskHandler {
    public static final RenderThreadTaskHandler INSTANCE = new RenderThreadTaskHandler();

    public volatile int targetFps = 60;
    /** The budget the last frame had, in milliseconds. */
    public volatile long frameBudgetMs;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void queueRunningOnRenderThread(Runnable task) {
        tasks.add(task);
    }

    public void runRenderThreadTasks() {
        long budgetMs = 1000 / Math.max(1, targetFps);
        frameBudgetMs = budgetMs;
        long end = System.currentTimeMillis() + budgetMs;
        Runnable task;
        while (System.currentTimeMillis() <= end && (task = tasks.poll()) != null) task.run();
    }
}
