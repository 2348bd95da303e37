// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.pos.blockPos;

public record DhBlockPos2D(int x, int z) {
}
