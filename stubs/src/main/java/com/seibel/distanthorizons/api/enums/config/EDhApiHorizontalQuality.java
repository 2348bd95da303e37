// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.enums.config.EDhApiHorizontalQuality: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiHorizontalQuality {
    LOW, MEDIUM, HIGH
}
