// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.pos.DhSectionPos: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.pos;

import com.seibel.distanthorizons.core.enums.EDhDirection;

/**
 * A section packed in a long: detail level in the top 8 bits, then signed 28-bit x and z. A section of detail d
 * is 2^d blocks wide and holds 64x64 columns of data detail d - 6.
 */
public final class DhSectionPos {
    public static final byte SECTION_MINIMUM_DETAIL_LEVEL = 6;
    private static final int BITS = 28;
    private static final long MASK = (1L << BITS) - 1;

    private DhSectionPos() {}

    public static long encode(byte detailLevel, int x, int z) {
        return ((long) detailLevel << 2 * BITS) | ((x & MASK) << BITS) | (z & MASK);
    }

    public static byte getDetailLevel(long pos) {
        return (byte) (pos >>> 2 * BITS);
    }

    public static int getX(long pos) {
        return (int) (pos << 64 - 2 * BITS >> 64 - BITS);
    }

    public static int getZ(long pos) {
        return (int) (pos << 64 - BITS >> 64 - BITS);
    }

    public static int getDetailLevelWidthInBlocks(byte detailLevel) {
        return 1 << detailLevel;
    }

    public static long getParentPos(long pos) {
        return convertToDetailLevel(pos, (byte) (getDetailLevel(pos) + 1));
    }

    /** Coarser: the section containing it; finer: its minimum-corner descendant. */
    public static long convertToDetailLevel(long pos, byte detailLevel) {
        int shift = detailLevel - getDetailLevel(pos);
        return shift >= 0
                ? encode(detailLevel, getX(pos) >> shift, getZ(pos) >> shift)
                : encode(detailLevel, getX(pos) << -shift, getZ(pos) << -shift);
    }

    public static long getAdjacentPos(long pos, EDhDirection direction) {
        return encode(getDetailLevel(pos), getX(pos) + direction.x, getZ(pos) + direction.z);
    }

    public static String toString(long pos) {
        return "{" + getDetailLevel(pos) + "*" + getX(pos) + "," + getZ(pos) + "}";
    }

    /** A test on a packed section position. */
    @FunctionalInterface
    public interface IPrimitiveLongConsumer {
        boolean accept(long pos);
    }
}
