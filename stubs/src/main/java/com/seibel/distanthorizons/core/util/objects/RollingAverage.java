// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.objects.RollingAverage: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.objects;

/** The mean of the last size values added. */
public class RollingAverage {
    private final double[] values;
    private int count;
    private int next;
    private double sum;

    public RollingAverage(int size) {
        this.values = new double[size];
    }

    public synchronized void add(double value) {
        if (count == values.length) sum -= values[next];
        else count++;
        values[next] = value;
        sum += value;
        next = (next + 1) % values.length;
    }

    /** NaN before anything is added. */
    public synchronized double getAverage() {
        return count == 0 ? Double.NaN : sum / count;
    }
}
