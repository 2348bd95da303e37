// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** value is distinct per step; LIGHT, a finished column, is highest. */
public enum EDhApiWorldGenerationStep {
    EMPTY(0), DOWN_SAMPLED(1), SURFACE(6), LIGHT(10);

    public final byte value;

    EDhApiWorldGenerationStep(int value) {
        this.value = (byte) value;
    }
}
