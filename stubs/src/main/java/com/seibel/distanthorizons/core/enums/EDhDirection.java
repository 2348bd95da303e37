// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.enums.EDhDirection: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.enums;

public enum EDhDirection {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 0), SOUTH(0, 0, 1, 1), WEST(-1, 0, 0, 2), EAST(1, 0, 0, 3);

    public static final EDhDirection[] CARDINAL_COMPASS = {NORTH, SOUTH, WEST, EAST};

    public final int x;
    public final int y;
    public final int z;
    /** Index in CARDINAL_COMPASS, -1 for UP and DOWN. */
    public final int compassIndex;

    EDhDirection(int x, int y, int z, int compassIndex) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.compassIndex = compassIndex;
    }

    public EDhDirection opposite() {
        return values()[ordinal() ^ 1];
    }
}
