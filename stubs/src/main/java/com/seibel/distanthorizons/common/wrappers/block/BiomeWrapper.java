// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Keeps its holder (null if only its saved name is known); prints the biome id. */
public final class BiomeWrapper implements IBiomeWrapper {
    public final Holder<Biome> biome;
    private final String serial;

    public BiomeWrapper(Holder<Biome> biome, String serial) {
        this.biome = biome;
        this.serial = serial;
    }

    @Override
    public Object getWrappedMcObject() {
        return biome;
    }

    @Override
    public String getSerialString() {
        return serial;
    }

    @Override
    public String toString() {
        return serial;
    }
}
