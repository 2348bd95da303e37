// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.objects.RollingAverage: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.objects;

/** The last size values added. */
public class RollingAverage {
    private final double[] values;
    private int next;

    public RollingAverage(int size) {
        this.values = new double[size];
    }

    public synchronized void add(double value) {
        values[next] = value;
        next = (next + 1) % values.length;
    }
}
