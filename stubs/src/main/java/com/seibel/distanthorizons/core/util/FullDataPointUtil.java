// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.FullDataPointUtil: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util;

import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;

/** A data point in a long: id in bits 0-31, height 32-43, bottom Y 44-55, block light 56-59, sky light 60-63. */
public final class FullDataPointUtil {
    private FullDataPointUtil() {}

    /** bottomY is counted up from the level's minimum Y. */
    public static long encode(int id, int height, int bottomY, byte blockLight, byte skyLight) throws DataCorruptedException {
        if (id < 0 || height < 0 || height > 4095 || bottomY < 0 || bottomY > 4095
                || blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
            throw new DataCorruptedException("out of range: id " + id + " height " + height + " bottomY " + bottomY
                    + " light " + blockLight + "/" + skyLight);
        }
        return (id & 0xFFFFFFFFL) | (long) height << 32 | (long) bottomY << 44 | (long) blockLight << 56 | (long) skyLight << 60;
    }

    public static int getId(long point) {
        return (int) point;
    }

    public static int getHeight(long point) {
        return (int) (point >>> 32) & 0xFFF;
    }

    public static int getBottomY(long point) {
        return (int) (point >>> 44) & 0xFFF;
    }

    public static int getBlockLight(long point) {
        return (int) (point >>> 56) & 0xF;
    }

    public static int getSkyLight(long point) {
        return (int) (point >>> 60) & 0xF;
    }

    /** The point with its id replaced by remappedIds[id]. */
    public static long remap(int[] remappedIds, long point) {
        return (point & 0xFFFFFFFF00000000L) | (remappedIds[getId(point)] & 0xFFFFFFFFL);
    }
}
