// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.api.internal.SharedApi: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.core.world.IDhClientWorld;

public final class SharedApi {
    /** Set while the client is in a world. */
    public static volatile IDhClientWorld dhClientWorld;

    private SharedApi() {}

    public static IDhClientWorld tryGetDhClientWorld() {
        return dhClientWorld;
    }
}
