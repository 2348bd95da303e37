// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.threading;

public class PriorityTaskPicker {
    public interface Executor {
        int getRunningTaskCount();

        int getQueueSize();

        double getAverageRunTimeInMs();

        long getCompletedTaskCount();

        boolean canRun();
    }
}
