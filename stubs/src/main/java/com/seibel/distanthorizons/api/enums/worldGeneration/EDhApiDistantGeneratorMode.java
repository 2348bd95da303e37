// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiDistantGeneratorMode {
    FEATURES
}
