// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The seeded state of a dimension's noise: a pure function of the settings and the seed. */
public final class RandomState {
    private final NoiseGeneratorSettings settings;
    private final long seed;
    private final DensityFunction.CompileContext compileContext;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, Noise> noises = new ConcurrentHashMap<>();
    private final MaterialSystem surfaceSystem;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
        this.compileContext = new DensityFunction.CompileContext(seed);
        this.surfaceSystem = new MaterialSystem(seed);
    }

    /**
     * The noise lookup is ignored in this stub; in the game, the seeded state builds its noises
     * from these registered parameters.
     */
    public static RandomState create(HolderGetter<NormalNoise.NoiseParameters> noises, long seed, NoiseGeneratorSettings settings) {
        return new RandomState(settings, seed);
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    public long seed() {
        return seed;
    }

    /** Compiles through the root's own compileSampler. */
    public DensitySampler getSampler(DensityFunction function) {
        return function.compileSampler(compileContext);
    }

    public Samplers samplersWithContext(SamplerContext context) {
        return new Samplers(this, context);
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return settings.noiseRouter().createClimateSampler(samplersWithContext(context));
    }

    public MaterialSystem surfaceSystem() {
        return surfaceSystem;
    }

    public Noise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        return noises.computeIfAbsent(key, k -> new Noise(seed ^ k.identifier().toString().hashCode() * 0x5DEECE66DL));
    }

    /**
     * Seeded here from the name's String.hashCode times a constant; in the game the factory comes
     * from the state's positional random, forked from a hash of the name.
     */
    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) {
        return new XoroshiroRandomSource(seed ^ name.toString().hashCode() * 0x9E3779B97F4A7C15L).forkPositional();
    }

    /** Compiles functions and binds them to one context. */
    public record Samplers(RandomState state, SamplerContext context) {
        public DensitySampler.Bound bind(DensityFunction function) {
            return state.getSampler(function).bind(context);
        }
    }
}
