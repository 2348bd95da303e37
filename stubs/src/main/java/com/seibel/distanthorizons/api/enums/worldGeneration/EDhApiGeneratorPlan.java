// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** Its presence tells the mod that DH refines distant terrain as the player approaches. */
public enum EDhApiGeneratorPlan {
    DISABLED(false, false), SURFACE_ONLY(true, false), CHUNKS_ONLY(false, true), SURFACE_THEN_CHUNKS(true, true);

    public final boolean generationEnabled;
    public final boolean surfaceGenEnabled;
    public final boolean chunkGenEnabled;

    EDhApiGeneratorPlan(boolean surface, boolean chunks) {
        this.surfaceGenEnabled = surface;
        this.chunkGenEnabled = chunks;
        this.generationEnabled = surface || chunks;
    }
}
