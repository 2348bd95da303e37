// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.FindTopSurfaceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

/** A dimension's noise settings. The built-in ones are seeded stand-in terrains, not the game's. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, NoiseRouter noiseRouter, Holder<MaterialRule> materialRule,
                                     int seaLevel, BlockState defaultBlock, BlockState defaultFluid) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = key("amplified");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static ResourceKey<NoiseGeneratorSettings> key(String path) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(path));
    }

    public WorldgenRandom.Algorithm getRandomSource() {
        // Always XOROSHIRO here; the game gives LEGACY when the settings ask for the legacy random
        // source.
        return WorldgenRandom.Algorithm.XOROSHIRO;
    }

    private static DensityFunction constant(double value) {
        return new DensityFunctions.Constant(value);
    }

    /**
     * Hills and oceans around y 64: final density MIN(Interpolated(Cache(ground), 4, 8), 1), and the surface
     * estimate the top of the ground on an 8-block grid. Continentalness is the ground at sea level: below 0 is sea.
     * amplified doubles the hills and floats flat islands over them, solid from y 177 to 215 where a field is above 0.3.
     */
    public static NoiseGeneratorSettings overworld(boolean amplified) {
        double hills = amplified ? 80.0 : 40.0;
        DensityFunction ground = new DensityFunctions.Ground(64.0, hills, 256.0, 10.0, 48.0, 16.0);
        if (amplified) {
            DensityFunction slab = new BinaryFunction(BinaryFunction.Type.MIN, new DensityFunctions.Ground(216.0, 0.0, 256.0, 0.0, 48.0, 16.0),
                    new BinaryFunction(BinaryFunction.Type.MUL, constant(-1.0), new DensityFunctions.Ground(176.0, 0.0, 256.0, 0.0, 48.0, 16.0)));
            DensityFunction islands = new BinaryFunction(BinaryFunction.Type.MIN, slab, new DensityFunctions.Field(13L, 256.0, 1.0, -0.3));
            ground = new BinaryFunction(BinaryFunction.Type.MAX, ground, islands);
        }
        NoiseRouter router = new NoiseRouter(
                new BinaryFunction(BinaryFunction.Type.MIN, new InterpolatedFunction(new CacheFunction(ground), 4, 8), constant(1.0)),
                new FindTopSurfaceFunction(ground, 320, -64, 8), constant(0.0),
                new DensityFunctions.Field(11L, 512.0, 1.0, 0.0), new DensityFunctions.Field(12L, 384.0, 1.0, 0.0),
                new DensityFunctions.Ground(64.0 - 63, hills, 256.0, 10.0, 48.0, 16.0));
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), router, Holder.direct(MaterialRule.NONE), 63,
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState());
    }

    /** A floor around y 40 and a ceiling from y 100, over a lava sea at 32. */
    public static NoiseGeneratorSettings nether() {
        DensityFunction floor = new DensityFunctions.Ground(40.0, 16.0, 96.0, 6.0, 24.0, 8.0);
        DensityFunction ceiling = new BinaryFunction(BinaryFunction.Type.MUL, constant(-1.0), new DensityFunctions.Ground(100.0, 12.0, 96.0, 4.0, 24.0, 8.0));
        NoiseRouter router = new NoiseRouter(new BinaryFunction(BinaryFunction.Type.MAX, floor, ceiling), constant(40.0), constant(0.0),
                new DensityFunctions.Field(21L, 256.0, 1.0, 0.0), new DensityFunctions.Field(22L, 256.0, 1.0, 0.0), constant(0.0));
        return new NoiseGeneratorSettings(new NoiseSettings(0, 128), router, Holder.direct(MaterialRule.NONE), 32,
                Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState());
    }

    /** The central island and outer islands of the island field, as erosion; the surface estimate the top of the islands on an 8-block grid. */
    public static NoiseGeneratorSettings end() {
        DensityFunction islands = new DensityFunctions.Islands();
        DensityFunction solid = new DensityFunctions.IslandSolid(islands);
        NoiseRouter router = new NoiseRouter(solid, new FindTopSurfaceFunction(solid, 256, 0, 8), islands,
                constant(0.0), constant(0.0), constant(0.0));
        return new NoiseGeneratorSettings(new NoiseSettings(0, 256), router, Holder.direct(MaterialRule.NONE), 0,
                Blocks.END_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState());
    }
}
