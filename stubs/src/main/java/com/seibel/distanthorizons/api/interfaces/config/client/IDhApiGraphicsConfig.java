// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.enums.config.EDhApiHorizontalQuality;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
    IDhApiConfigValue<Integer> chunkRenderDistance();

    IDhApiConfigValue<EDhApiHorizontalQuality> horizontalQuality();
}
