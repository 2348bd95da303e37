// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.threading.DhThreadFactory: only what Seed Renderer's mixins hook.
package com.seibel.distanthorizons.core.util.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the daemon threads of one of DH's executors, named after it and numbered, at the executor's priority. */
public class DhThreadFactory implements ThreadFactory {
    private final String threadName;
    private final int priority;
    private final AtomicInteger made = new AtomicInteger();

    public DhThreadFactory(String threadName, int priority) {
        this.threadName = threadName;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, threadName + " - " + made.incrementAndGet());
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }
}
