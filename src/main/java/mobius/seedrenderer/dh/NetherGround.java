package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The Nether floor under each block column, memoised for the features that stand on it. One per thread.
 *
 * <p>The memo is a direct-mapped cache keyed by column; a slot is valid only once it has been filled, and
 * a collision simply recomputes.</p>
 */
public final class NetherGround {

    /**
     * A power of two, so & MASK picks the slot.
     */
    private static final int SIZE = 1024;
    private static final int MASK = SIZE - 1;

    private final SeedColumnSampler sampler;
    private final int minY;
    private final int maxY;
    private final NetherFeatures.Complexes complexes;

    // Its own profile: features ask about other columns in the middle of a build that uses the thread's.
    private final NetherColumns.Profile profile = new NetherColumns.Profile();

    private final long[] keys = new long[SIZE];
    private final int[] floors = new int[SIZE];
    private final boolean[] primed = new boolean[SIZE];

    public NetherGround(SeedColumnSampler sampler, int minY, int maxY, NetherFeatures.Complexes complexes) {
        this.sampler = sampler;
        this.minY = minY;
        this.maxY = maxY;
        this.complexes = complexes;
    }

    /** The complex-site cache shared by every thread's ground in this dimension. */
    NetherFeatures.Complexes complexes() {
        return complexes;
    }

    /** Absolute y of the floor's top block, or Integer.MIN_VALUE when there is none above the lava. */
    public int floorAt(int blockX, int blockZ) {
        // z is masked so a negative z does not sign-extend over the x half. Without it, z = -1
        // would flip every x bit.
        long key = ((long) blockX << 32) ^ (blockZ & 0xFFFFFFFFL);
        // Multiplicative hashing: the high bits of the product are mixed best, and 10 of them pick
        // the slot.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 40) & MASK;

        // primed is needed because an unfilled slot's key is 0, the same as column 0, 0, which
        // would otherwise read a floor of 0.
        if (primed[slot] && keys[slot] == key) {
            return floors[slot];
        }

        // The result is stored even when there is no floor, so such columns are memoised too.
        int floor = NetherColumns.floorOf(sampler, profile, blockX, blockZ, minY, maxY);

        keys[slot] = key;
        floors[slot] = floor;
        primed[slot] = true;
        return floor;
    }
}
