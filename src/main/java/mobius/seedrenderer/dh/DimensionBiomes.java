package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * Memoizes {@link SeedColumnSampler#biome} per quart column, for one dimension.
 *
 * <p>The key drops Y: every miss is resolved at a fixed height, so one entry serves the whole column.
 */
final class DimensionBiomes {

    /** Number of slots in the direct-mapped cache. */
    private static final int SIZE = 1024;
    /**
     * SIZE is a power of two, so masking with SIZE - 1 gives a slot from 0 to 1023.
     */
    private static final int MASK = SIZE - 1;
    /** The Y at which every biome is asked for. */
    private static final int ASK_Y = 64;

    private final SeedColumnSampler sampler;

    /**
     * Quart coordinates packed into one long, in two flat arrays rather than a map: a boxed key would
     * allocate on every lookup.
     */
    private final long[] keys = new long[SIZE];
    /**
     * Java cannot create a generic array, so a raw one is cast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final Holder<Biome>[] biomes = new Holder[SIZE];

    DimensionBiomes(SeedColumnSampler sampler) {
        this.sampler = sampler;
    }

    /** Whether the source can produce any biome outside the {@code minecraft} namespace, or an unkeyed one. */
    static boolean hasModdedBiomes(BiomeSource biomeSource) {
        for (Holder<Biome> biome : biomeSource.possibleBiomes()) {
            // A biome with no key counts as modded.
            if (biome.unwrapKey().map(key -> !"minecraft".equals(key.identifier().getNamespace())).orElse(true)) {
                return true;
            }
        }
        return false;
    }

    /** The biome of a block column, resolving a miss through the sampler. */
    Holder<Biome> at(int x, int z) {
        // An arithmetic shift floors, so negative blocks map correctly: x = -1 gives quart -1, and
        // x = 0..3 gives quart 0.
        int quartX = x >> 2;
        int quartZ = z >> 2;
        // quartX sits in the high 32 bits and quartZ in the low 32. Z is masked so that a negative
        // Z does not sign-extend over X.
        long key = ((long) quartX << 32) ^ (quartZ & 0xFFFF_FFFFL);
        int slot = mix(key) & MASK;
        Holder<Biome> hit = biomes[slot];
        // The null check matters because empty slots hold key 0, which is also the key of quart
        // (0,0).
        if (hit != null && keys[slot] == key) {
            return hit;
        }
        // On a miss the slot is overwritten, evicting whatever other column shared it.
        Holder<Biome> resolved = sampler.biome(x, ASK_Y, z);
        keys[slot] = key;
        biomes[slot] = resolved;
        return resolved;
    }

    private static int mix(long key) {
        // Mixes the bits so that neighbouring quarts spread across slots instead of clustering.
        long h = key * -49064778989728563L;
        h ^= h >>> 32;
        h *= -4265267296055464877L;
        return (int) (h ^ (h >>> 32));
    }
}
