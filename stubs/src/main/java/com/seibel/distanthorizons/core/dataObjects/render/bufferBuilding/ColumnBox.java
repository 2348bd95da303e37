// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.enums.EDhDirection;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/** One render datapoint's box: its top and bottom where open, its four sides where the adjacent column leaves them seen. */
public final class ColumnBox {
    public static final int MAX_LIGHT = 15;
    /** Light of a side part an adjacent datapoint covers: never drawn. */
    public static final int COVERED = -1;

    private ColumnBox() {}

    public static boolean exists(long point) {
        return point != 0 && (point & 0xFFFFFFFFL) >>> 8 != 0;
    }

    public static int bottom(long point) {
        return (int) (point >>> 8) & 0xFFF;
    }

    public static int top(long point) {
        return (int) (point >>> 20) & 0xFFF;
    }

    public static int sky(long point) {
        return (int) point & 15;
    }

    public static int block(long point) {
        return (int) (point >>> 4) & 15;
    }

    public static boolean opaque(long point) {
        return (point >>> 56 & 15) == 15;
    }

    /**
     * The box of data, width blocks wide at (x, z); above and below are the column's datapoints over and under it (0 for
     * none). adjacent[d] holds the adjacent column of CARDINAL_COMPASS[d] from adjacentStart[d], adjacentCount[d] long,
     * or is null where there is no adjacent render data.
     */
    public static void addBoxQuadsToBuilder(LodQuadBuilder builder, int x, int z, int width, long data, long above, long below,
            long[][] adjacent, int[] adjacentStart, int[] adjacentCount, int sectionWidth) {
        int y = bottom(data), top = top(data), colour = (int) (data >>> 32);
        if (!exists(above) || bottom(above) > top) builder.addQuad(EDhDirection.UP, x, top, z, width, width, colour, sky(data), block(data));
        if (!exists(below) || top(below) < y) builder.addQuad(EDhDirection.DOWN, x, y, z, width, width, colour, sky(data), block(data));
        // Over the void a box is drawn opaque whatever its alpha.
        boolean transparent = below != 0 && !opaque(data);
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) {
            int d = side.compassIndex;
            int quadX = side == EDhDirection.EAST ? x + width : x, quadZ = side == EDhDirection.SOUTH ? z + width : z;
            // On the section's border a lit neighbour's light is used, so a finer LOD replacing a coarser one opens no hole.
            boolean border = side.x != 0 ? quadX == 0 || quadX == sectionWidth : quadZ == 0 || quadZ == sectionWidth;
            makeAdjVerticalQuad(builder, side, quadX, y, quadZ, width, top - y, data, transparent, border,
                    adjacent[d], adjacentStart[d], adjacentCount[d]);
        }
    }

    /** The side's parts between y and y + height that the adjacent column's datapoints leave seen, each with the light beside it. */
    public static void makeAdjVerticalQuad(LodQuadBuilder builder, EDhDirection side, int x, int y, int z, int width, int height,
            long data, boolean transparent, boolean onBorder, long[] adjacent, int start, int count) {
        int colour = (int) (data >>> 32), top = y + height;
        if (adjacent == null || count == 0 || (adjacent[start] & 0xFFFFFFFFL) >>> 8 == 0) {
            builder.addQuad(side, x, y, z, width, height, colour, MAX_LIGHT, block(data));
            return;
        }
        IntArrayList segments = IntArrayList.of(y, top, MAX_LIGHT);
        for (int a = 0; a < count; a++) {
            long adj = adjacent[start + a];
            if (!exists(adj) || top <= bottom(adj)) continue;
            long under = a + 1 < count ? adjacent[start + a + 1] : 0;
            int light;
            if (under == 0 || opaque(adj)) {
                light = onBorder && (sky(adj) != 0 || block(adj) != 0) ? sky(adj) : COVERED;
            } else {
                // A see-through neighbour covers nothing; it lends the sky light of what is under it.
                light = sky(under);
            }
            applyLight(segments, bottom(adj), top(adj), light);
            // The open gap between this neighbour and the one above it.
            int aboveBottom = a == 0 ? 0 : bottom(adjacent[start + a - 1]);
            if (top(adj) < aboveBottom) applyLight(segments, top(adj), aboveBottom, sky(adj));
        }
        for (int s = 0; s < segments.size(); s += 3) {
            int from = segments.getInt(s), to = segments.getInt(s + 1), light = segments.getInt(s + 2);
            if (transparent && light != MAX_LIGHT) continue;
            if (light >= 0 && to > from) builder.addQuad(side, x, from, z, width, to - from, colour, light, block(data));
        }
    }

    /** Splits the segments (from, to, light) at the range's ends; inside it each keeps the lower light. */
    private static void applyLight(IntArrayList segments, int from, int to, int light) {
        IntArrayList out = new IntArrayList();
        for (int s = 0; s < segments.size(); s += 3) {
            int st = segments.getInt(s), en = segments.getInt(s + 1), li = segments.getInt(s + 2);
            if (en <= from || st >= to) {
                out.addAll(IntArrayList.of(st, en, li));
                continue;
            }
            if (st < from) out.addAll(IntArrayList.of(st, from, li));
            out.addAll(IntArrayList.of(Math.max(st, from), Math.min(en, to), Math.min(light, li)));
            if (en > to) out.addAll(IntArrayList.of(to, en, li));
        }
        segments.clear();
        segments.addAll(out);
    }
}
