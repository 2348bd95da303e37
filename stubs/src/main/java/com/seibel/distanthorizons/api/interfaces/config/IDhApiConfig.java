// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiMultiThreadingConfig;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

public interface IDhApiConfig {
    IDhApiGraphicsConfig graphics();

    IDhApiMultiThreadingConfig multiThreading();

    IDhApiWorldGenerationConfig worldGenerator();
}
