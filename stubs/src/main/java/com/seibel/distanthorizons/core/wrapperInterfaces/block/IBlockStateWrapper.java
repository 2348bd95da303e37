// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

public interface IBlockStateWrapper extends IDhApiBlockStateWrapper {
    /** Stable name this state is saved under. */
    String getSerialString();
}
