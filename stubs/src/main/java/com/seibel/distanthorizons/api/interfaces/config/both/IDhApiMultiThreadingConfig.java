// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.config.both.IDhApiMultiThreadingConfig: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.config.both;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiMultiThreadingConfig {
    IDhApiConfigValue<Integer> threadCount();

    IDhApiConfigValue<Double> threadRuntimeRatio();
}
