// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.wrappers.WrapperFactory: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.wrappers;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** One wrapper per state or holder, also found again by its saved name. */
public final class WrapperFactory implements IDhApiWrapperFactory {
    public static final WrapperFactory INSTANCE = new WrapperFactory();

    private final Map<Object, Object> byObject = new HashMap<>();
    private final Map<String, BlockStateWrapper> blocksBySerial = new HashMap<>();
    private final Map<String, BiomeWrapper> biomesBySerial = new HashMap<>();

    @Override
    public IDhApiBlockStateWrapper getAirBlockStateWrapper() {
        return wrap(Blocks.AIR.defaultBlockState());
    }

    @Override
    public IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper level) {
        // The level argument is ignored in this stub, unlike Distant Horizons, which passes the
        // level on when it builds the block state wrapper.
        return wrap((BlockState) objects[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IDhApiBiomeWrapper getBiomeWrapper(Object[] objects, IDhApiLevelWrapper level) {
        // The level argument is ignored here too; Distant Horizons uses it when it builds the
        // biome wrapper.
        return wrap((Holder<Biome>) objects[0]);
    }

    public synchronized BlockStateWrapper wrap(BlockState state) {
        BlockStateWrapper known = (BlockStateWrapper) byObject.get(state);
        if (known == null) {
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            known = new BlockStateWrapper(state, id, freeName(id, blocksBySerial));
            byObject.put(state, known);
            blocksBySerial.put(known.getSerialString(), known);
        }
        return known;
    }

    public synchronized BiomeWrapper wrap(Holder<Biome> biome) {
        BiomeWrapper known = (BiomeWrapper) byObject.get(biome);
        if (known == null) {
            String id = biome.unwrapKey().map(key -> key.identifier().toString()).orElse("direct");
            known = new BiomeWrapper(biome, freeName(id, biomesBySerial));
            byObject.put(biome, known);
            biomesBySerial.put(known.getSerialString(), known);
        }
        return known;
    }

    /** Other states of a block get "#n" appended. */
    private static String freeName(String id, Map<String, ?> taken) {
        // Distant Horizons builds a block state's saved name from the block id and its property
        // values. This stub counts other states of a block instead, so a "#n" name finds the same
        // state only within one run. blockFromSerial falls back to the default state for such a
        // name.
        String name = id;
        for (int n = 1; taken.containsKey(name); n++) name = id + "#" + n;
        return name;
    }

    /** The wrapper saved under this name; a block not seen in this run gets its default state. */
    public synchronized BlockStateWrapper blockFromSerial(String serial) {
        BlockStateWrapper known = blocksBySerial.get(serial);
        if (known != null) return known;
        int mark = serial.indexOf('#');
        return wrap(BuiltInRegistries.BLOCK.getValue(Identifier.parse(mark < 0 ? serial : serial.substring(0, mark))).defaultBlockState());
    }

    /** The wrapper saved under this name; one not seen in this run keeps only the name. */
    public synchronized BiomeWrapper biomeFromSerial(String serial) {
        return biomesBySerial.computeIfAbsent(serial, name -> new BiomeWrapper(null, name));
    }
}
