// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import net.minecraft.world.level.block.state.BlockState;

/** Keeps its state; prints the block id. */
public final class BlockStateWrapper implements IBlockStateWrapper {
    public final BlockState blockState;
    private final String blockId;
    private final String serial;

    public BlockStateWrapper(BlockState blockState, String blockId, String serial) {
        this.blockState = blockState;
        this.blockId = blockId;
        this.serial = serial;
    }

    @Override
    public Object getWrappedMcObject() {
        return blockState;
    }

    @Override
    public String getSerialString() {
        return serial;
    }

    @Override
    public String toString() {
        return blockId;
    }
}
