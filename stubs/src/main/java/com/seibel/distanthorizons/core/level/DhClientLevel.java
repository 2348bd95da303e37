// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.level.DhClientLevel: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public class DhClientLevel implements IDhLevel {
    private final IClientLevelWrapper clientLevelWrapper;

    public DhClientLevel(IClientLevelWrapper clientLevelWrapper) {
        this.clientLevelWrapper = clientLevelWrapper;
    }

    public IClientLevelWrapper getClientLevelWrapper() {
        return clientLevelWrapper;
    }
}
