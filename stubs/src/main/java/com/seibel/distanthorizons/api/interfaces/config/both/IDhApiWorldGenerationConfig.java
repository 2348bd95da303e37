// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.config.both;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiWorldGenerationConfig {
    IDhApiConfigValue<EDhApiGeneratorPlan> generatorPlan();
}
