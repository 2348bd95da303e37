// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.pos.blockPos;

public final class DhBlockPos {
    private final int x;
    private final int y;
    private final int z;

    public DhBlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
