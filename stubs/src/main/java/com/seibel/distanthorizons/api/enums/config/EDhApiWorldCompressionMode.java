// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiWorldCompressionMode {
    MERGE_SAME_BLOCKS
}
