package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The End's ground solve, memoised per block column: which y is the top
 * block. The memo is a direct-mapped cache keyed by {@code (x<<32)^z};
 * a collision simply recomputes.
 */
public final class EndGround
{
    private static final int SIZE = 1024;
    private static final int MASK = SIZE - 1;
    /** Open air / no surface at this column. */
    public static final int VOID = Integer.MIN_VALUE;

    private final SeedColumnSampler sampler;
    private final int minY;
    /** The stacked variant reads the floating-surface solver directly. */
    private final boolean stacked;

    private final long[] keys = new long[SIZE];
    private final int[] heights = new int[SIZE];
    private final boolean[] primed = new boolean[SIZE];

    /** The city-site cache used by the features sampled over this ground. */
    private final EndFeatures.Cities cities;

    public EndGround(SeedColumnSampler sampler, int minY, EndFeatures.Cities cities, boolean stacked)
    {
        this.sampler = sampler;
        this.minY = minY;
        this.cities = cities;
        this.stacked = stacked;
    }

    EndFeatures.Cities cities()
    {
        return cities;
    }

    /**
     * The top surface y of this column's land, or {@link #VOID} if the
     * column is open air or its surface is below the minimum y.
     */
    public int surfaceAt(int x, int z)
    {
        // z is masked so a negative z does not sign-extend over x's bits. For example, z = -1
        // would otherwise flip all of x.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        int slot = mix(key) & MASK;
        // primed guards empty slots, whose zero key would otherwise match column (0, 0).
        if (primed[slot] && keys[slot] == key)
        {
            return heights[slot];
        }
        int height = stacked
                ? sampler.floatingSurfaceHeight(x, z)
                : islandSurfaceAt(x, z);
        // Anything below minY counts as no surface. VOID from islandSurfaceAt is already below it
        // and stays VOID.
        if (height < minY)
        {
            height = VOID;
        }
        // A collision just overwrites the slot with the newer column.
        keys[slot] = key;
        heights[slot] = height;
        primed[slot] = true;
        return height;
    }

    private int islandSurfaceAt(int x, int z)
    {
        double islandValue = sampler.endIslandValue(x, z);
        if (islandValue <= -0.84365)
        {
            // No island here.
            return VOID;
        }
        int ceiling = EndColumns.scanCeilingFor(islandValue);
        return sampler.floatingSurfaceHeight(x, z, ceiling);
    }

    private static int mix(long key)
    {
        long h = key * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 32;
        h *= 0xC4CEB9FE1A85EC53L;
        return (int) (h ^ (h >>> 32));
    }
}
