// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.DhApi: only what Seed Renderer calls.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.common.wrappers.WrapperFactory;
import com.seibel.distanthorizons.core.api.external.DhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig;

// Names no mixin target: the Mixin plugin loads this class before weaving.
public final class DhApi {
    public static final IDhApiWorldGeneratorOverrideRegister worldGenOverrides = new DhApiWorldGeneratorOverrideRegister();

    private DhApi() {}

    /** Set once DH has started: DH is started before the mod here. */
    public static final class Delayed {
        /**
         * Filled at class load, whereas DH leaves these null until it starts.
         */
        public static IDhApiConfig configs = DhApiConfig.INSTANCE;
        public static IDhApiWrapperFactory wrapperFactory = WrapperFactory.INSTANCE;
    }
}
