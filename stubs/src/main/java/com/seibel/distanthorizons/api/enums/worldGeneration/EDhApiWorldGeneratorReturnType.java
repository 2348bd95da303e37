// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGeneratorReturnType {
    API_DATA_SOURCES
}
