// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.core.enums.EDhDirection;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/** A quad is: direction ordinal, x, y, z, width, height. */
public final class ColumnBox {
    public static final int INTS_PER_QUAD = 6;

    private ColumnBox() {}

    /** The top and the four sides. */
    public static void addBox(IntArrayList quads, int x, int y, int z, int width, int height) {
        quads.addElements(quads.size(), new int[] {EDhDirection.UP.ordinal(), x, y + height, z, width, width});
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) makeAdjVerticalQuad(quads, side, x, y, z, width, height);
    }

    public static void makeAdjVerticalQuad(IntArrayList quads, EDhDirection side, int x, int y, int z, int width, int height) {
        quads.addElements(quads.size(), new int[] {side.ordinal(), x, y, z, width, height});
    }
}
