// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.enums.EDhDirection;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A section's quads, a list per direction (EDhDirection ordinal); a quad is x, y, z, widthEastWest, widthNorthSouthOrUpDown, colour, light (sky | block << 4). */
public class LodQuadBuilder {
    public static final int INTS_PER_QUAD = 7;
    private final IntArrayList[] quads = new IntArrayList[6];

    public LodQuadBuilder() {
        for (int d = 0; d < quads.length; d++) quads[d] = new IntArrayList();
    }

    public void addQuad(EDhDirection direction, int x, int y, int z, int widthEastWest, int widthNorthSouthOrUpDown, int colour, int skyLight, int blockLight) {
        quads[direction.ordinal()].addElements(quads[direction.ordinal()].size(),
                new int[] {x, y, z, widthEastWest, widthNorthSouthOrUpDown, colour, skyLight & 15 | (blockLight & 15) << 4});
    }

    public int getQuadCount(EDhDirection direction) {
        return quads[direction.ordinal()].size() / INTS_PER_QUAD;
    }

    /** Joins each top or bottom quad to the one before it in its list where that one ends at its z and is alike in all else. */
    public void mergeQuads() {
        for (IntArrayList list : new IntArrayList[] {quads[EDhDirection.DOWN.ordinal()], quads[EDhDirection.UP.ordinal()]}) {
            int kept = 0;
            for (int q = 0; q < list.size(); q += INTS_PER_QUAD) {
                int last = kept - INTS_PER_QUAD;
                if (last >= 0 && list.getInt(last) == list.getInt(q) && list.getInt(last + 1) == list.getInt(q + 1)
                        && list.getInt(last + 2) + list.getInt(last + 4) == list.getInt(q + 2) && list.getInt(last + 3) == list.getInt(q + 3)
                        && list.getInt(last + 5) == list.getInt(q + 5) && list.getInt(last + 6) == list.getInt(q + 6)) {
                    list.set(last + 4, list.getInt(last + 4) + list.getInt(q + 4));
                } else {
                    for (int i = 0; i < INTS_PER_QUAD; i++) list.set(kept + i, list.getInt(q + i));
                    kept += INTS_PER_QUAD;
                }
            }
            list.size(kept);
        }
    }

    /** The vertex data: per quad its direction and its ints; null when there is no quad. */
    public ByteBuffer makeBuffer() {
        int count = 0;
        for (IntArrayList list : quads) count += list.size() / INTS_PER_QUAD;
        if (count == 0) return null;
        ByteBuffer buffer = ByteBuffer.allocateDirect(count * (INTS_PER_QUAD + 1) * Integer.BYTES).order(ByteOrder.nativeOrder());
        for (int d = 0; d < quads.length; d++) {
            for (int q = 0; q < quads[d].size(); q += INTS_PER_QUAD) {
                buffer.putInt(d);
                for (int i = 0; i < INTS_PER_QUAD; i++) buffer.putInt(quads[d].getInt(q + i));
            }
        }
        return buffer.flip();
    }
}
