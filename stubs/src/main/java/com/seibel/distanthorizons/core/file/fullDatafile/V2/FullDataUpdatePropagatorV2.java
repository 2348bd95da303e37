// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

public final class FullDataUpdatePropagatorV2 {
    private FullDataUpdatePropagatorV2() {}

    public static int getMaxPropagateTaskCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors()) * 2;
    }
}
