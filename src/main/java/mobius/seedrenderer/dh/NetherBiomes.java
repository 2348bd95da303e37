package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The five Nether biomes, decided from the climate the seed gives at a column.
 *
 * <p>Each biome has a climate point of temperature and humidity and an offset; the biome at a
 * column is whichever lies nearest to the column's climate, measured as
 * <code>(t−T)² + (h−H)² + offset²</code>.</p>
 */
public enum NetherBiomes {
    /** temperature 0.0 / humidity 0.0 / offset 0.0 */ WASTES(0.0, 0.0, 0.0),
    /** 0.0 / −0.5 / 0.0 */ SOUL_SAND_VALLEY(0.0, -0.5, 0.0),
    /** 0.4 / 0.0 / 0.0 */ CRIMSON_FOREST(0.4, 0.0, 0.0),
    /** 0.0 / 0.5 / 0.375 */ WARPED_FOREST(0.0, 0.5, 0.375),
    /** −0.5 / 0.0 / 0.175 */ BASALT_DELTAS(-0.5, 0.0, 0.175);

    private final double temperature;
    private final double humidity;
    private final double offsetSquared;

    NetherBiomes(double temperature, double humidity, double offset) {
        this.temperature = temperature;
        this.humidity = humidity;
        // Stored squared because fitness only adds offset². At temperature 0 and humidity 0.5,
        // wastes scores 0.25 and warped forest 0.140625 (0.375²), so warped forest wins.
        this.offsetSquared = offset * offset;
    }

    /** Which of the five Nether biomes this biome is, or null when it is none of them. */
    static NetherBiomes of(Holder<Biome> biome) {
        // Any other biome, modded ones included, is not treated as the wastes.
        if (biome.is(Biomes.NETHER_WASTES)) return WASTES;
        if (biome.is(Biomes.SOUL_SAND_VALLEY)) return SOUL_SAND_VALLEY;
        if (biome.is(Biomes.CRIMSON_FOREST)) return CRIMSON_FOREST;
        if (biome.is(Biomes.WARPED_FOREST)) return WARPED_FOREST;
        if (biome.is(Biomes.BASALT_DELTAS)) return BASALT_DELTAS;
        return null;
    }

    /**
     * values() builds a fresh array on each call, so one copy is kept for the loop.
     */
    private static final NetherBiomes[] ALL = values();

    /**
     * The biome standing at a column: the one whose climate lies nearest to the column's
     * temperature and humidity.
     */
    public static NetherBiomes at(SeedColumnSampler sampler, int blockX, int blockZ) {
        double temperature = sampler.netherTemperature(blockX, blockZ);
        double humidity = sampler.netherHumidity(blockX, blockZ);
        NetherBiomes best = WASTES;
        double bestFitness = Double.MAX_VALUE;
        for (NetherBiomes candidate : ALL) {
            double dt = temperature - candidate.temperature;
            double dh = humidity - candidate.humidity;
            double fitness = dt * dt + dh * dh + candidate.offsetSquared;
            // Strict less-than keeps the earlier constant on a tie, so declaration order breaks
            // ties. A NaN climate fails every comparison, leaving the WASTES default.
            if (fitness < bestFitness) {
                bestFitness = fitness;
                best = candidate;
            }
        }
        return best;
    }
}
