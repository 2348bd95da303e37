// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.objects.DataCorruptedException: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.objects;

public class DataCorruptedException extends Exception {
    public DataCorruptedException(String message) {
        super(message);
    }
}
