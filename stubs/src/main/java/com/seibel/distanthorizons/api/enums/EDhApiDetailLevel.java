// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.EDhApiDetailLevel: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums;

public enum EDhApiDetailLevel {
    BLOCK((byte) 0);

    public final byte detailLevel;

    EDhApiDetailLevel(byte detailLevel) {
        this.detailLevel = detailLevel;
    }
}
