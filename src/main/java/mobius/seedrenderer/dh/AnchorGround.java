package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * TreeCover.Ground answered from the seed sampler.
 *
 * <p>Surface heights and tree rules are each kept in a small direct-mapped cache keyed by column,
 * so repeated questions about the same column do not sample it again.</p>
 */
public final class AnchorGround implements TreeCover.Ground {

    /**
     * A power of two, so that masking with MASK picks a slot. Nothing here is synchronized, so an
     * instance must not be used from two threads at once.
     */
    private static final int SIZE = 1024;
    private static final int MASK = SIZE - 1;

    private final SeedColumnSampler sampler;
    private final SurfaceBlocks palette;
    private final int minY;
    private final int seaLevel;

    // Surface tops by packed column; a slot is valid only once it has been filled.
    private final long[] keys = new long[SIZE];
    private final int[] heights = new int[SIZE];
    /**
     * Needed because column (0,0) packs to key 0, which equals an unfilled slot's default.
     */
    private final boolean[] primed = new boolean[SIZE];

    // The rules cost a biome lookup per column, so they are cached too.
    private final long[] ruleKeys = new long[SIZE];
    private final TreeCover.Rule[] rules = new TreeCover.Rule[SIZE];
    private final boolean[] ruleKnown = new boolean[SIZE];

    public AnchorGround(SeedColumnSampler sampler, SurfaceBlocks palette, int minY, int seaLevel) {
        this.sampler = sampler;
        this.palette = palette;
        this.minY = minY;
        this.seaLevel = seaLevel;
    }

    @Override
    public int surfaceTopAt(int blockX, int blockZ) {
        // x sits in the high 32 bits and z in the low 32. Masking z stops a negative z, such as
        // -1, from setting all the high bits.
        long key = ((long) blockX << 32) ^ (blockZ & 0xFFFFFFFFL);
        // A multiplicative hash whose upper bits pick one of 1024 slots. A collision simply
        // replaces the slot's previous column.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 40) & MASK;

        if (primed[slot] && keys[slot] == key) {
            return heights[slot];
        }

        // The sampled surface of the column, counted from minY.
        int top = sampler.surfaceHeight(blockX, blockZ, SampleQuality.STANDARD, 1) - minY + 1;

        keys[slot] = key;
        heights[slot] = top;
        primed[slot] = true;
        return top;
    }

    @Override
    public int waterTop() {
        // With sea level 63 and minY -64, this gives 127.
        return seaLevel - minY;
    }

    @Override
    public TreeCover.Rule rulesAt(int blockX, int blockZ) {
        long key = ((long) blockX << 32) ^ (blockZ & 0xFFFFFFFFL);
        // A different multiplier from the height cache, so the two caches do not collide on the
        // same columns.
        int slot = (int) ((key * 0xC2B2AE3D27D4EB4FL) >>> 40) & MASK;

        if (ruleKnown[slot] && ruleKeys[slot] == key) {
            return rules[slot];
        }

        // The biome is taken at the surface, or at sea level where the ground lies under water.
        int surfaceY = surfaceTopAt(blockX, blockZ) + minY - 1;
        Holder<Biome> biome = sampler.biome(blockX, Math.max(surfaceY, seaLevel), blockZ);
        TreeCover.Rule rule = palette.surfaceFor(biome).trees();

        ruleKeys[slot] = key;
        rules[slot] = rule;
        ruleKnown[slot] = true;
        return rule;
    }
}
