package mobius.seedrenderer.gpu;

/**
 * The datapoint format Distant Horizons uses, and the keys derived from it.
 */
public final class DhDataFormat {

    /**
     * Datapoints per side of a section. datapointIndex uses it as the z stride.
     */
    public static final int WIDTH = 64;

    public static final int SKY_LIGHT_SHIFT = 0;
    public static final int BLOCK_LIGHT_SHIFT = 4;
    public static final int DEPTH_SHIFT = 8;
    /**
     * The low word holds sky light in bits 0-3, block light in 4-7, depth in 8-19 and height in
     * 20-31. Height ends exactly at bit 31.
     */
    public static final int HEIGHT_SHIFT = 20;

    public static final int LIGHT_MASK = 0b1111;
    /**
     * Twelve bits, so height and depth range over 0..4095.
     */
    public static final int HEIGHT_DEPTH_MASK = 0b111111111111;

    /** The value of an empty datapoint. */
    public static final int EMPTY_DATA = 0;

    /** Number of uints per emitted quad. */
    public static final int QUAD_UINTS = 8;

    /** Upper bound on the faces one datapoint can emit. */
    public static final int MAX_FACES_PER_DATAPOINT = 32;

    private DhDataFormat() {
    }

    /**
     * Builds the key that identifies a quad for deduplication.
     *
     * <pre>
     * [62:60] direction  [59:48] X  [47:36] Z  [35:24] Y
     * [23:12] width ew   [11:0]  width ns
     * </pre>
     */
    public static long quadKey(int dir, int x, int y, int z, int widthEastWest, int widthNorthSouth) {
        // Each field is masked to its width, so a value that is out of range or negative wraps
        // instead of spilling into the next field: x = -1 becomes 0xFFF. Bit 63 is always clear,
        // so keys are never negative. Direction must fit in 3 bits (0..7).
        return ((long) (dir & 0b111) << 60)
                | ((long) (x & 0xFFF) << 48)
                | ((long) (z & 0xFFF) << 36)
                | ((long) (y & 0xFFF) << 24)
                | ((long) (widthEastWest & 0xFFF) << 12)
                | ((long) (widthNorthSouth & 0xFFF));
    }

    /**
     * Builds the key used to mark a covered unit of surface.
     *
     * <pre>
     * [50:48] direction  [47:36] X  [35:24] Z  [23:12] Y  [11:0] zero
     * </pre>
     */
    public static long coverageKey(int dir, int x, int y, int z) {
        // Same field widths as quadKey but shifted down 12 bits, leaving the low 12 bits always
        // zero.
        return ((long) (dir & 0b111) << 48)
                | ((long) (x & 0xFFF) << 36)
                | ((long) (z & 0xFFF) << 24)
                | ((long) (y & 0xFFF) << 12);
    }

    /**
     * Maps an (x, z, slice) triple to a datapoint index. The index is x-major: iteration goes x,
     * then z, then vertically.
     */
    public static int datapointIndex(int x, int z, int slice, int maxVerticalSliceCount) {
        // Slices of one column are adjacent. With x=1, z=2, slice=3 and 10 slices, the index is
        // (64+2)*10+3 = 663. Nothing is range-checked, so slice must be below
        // maxVerticalSliceCount.
        return (x * WIDTH + z) * maxVerticalSliceCount + slice;
    }

    /**
     * The shader-side definitions of the above, as GLSL, plus helpers for reading datapoints.
     */
    public static String glslPreamble() {
        // The helpers read a uint array named data, which the including shader must declare before
        // this text. Each constant gets a "u" suffix so GLSL treats it as uint.
        return """
                const uint SKY_LIGHT_SHIFT   = %du;
                const uint BLOCK_LIGHT_SHIFT = %du;
                const uint DEPTH_SHIFT       = %du;
                const uint HEIGHT_SHIFT      = %du;
                const uint LIGHT_MASK        = %du;
                const uint HD_MASK           = %du;

                // Datapoints arrive as raw little-endian longs, so each one is two uints: the low
                // word carries the geometry, the high word the colour. Culling reads only the low.
                uint dpLow(uint i)     { return data[i * 2u]; }
                uint dpHigh(uint i)    { return data[i * 2u + 1u]; }
                bool dpEmpty(uint lo, uint hi) { return (lo | hi) == 0u; }
                int  dpHeight(uint lo) { return int((lo >> HEIGHT_SHIFT) & HD_MASK); }
                int  dpDepth(uint lo)  { return int((lo >> DEPTH_SHIFT) & HD_MASK); }
                int  dpSky(uint lo)    { return int((lo >> SKY_LIGHT_SHIFT) & LIGHT_MASK); }
                int  dpBlock(uint lo)  { return int((lo >> BLOCK_LIGHT_SHIFT) & LIGHT_MASK); }
                """.formatted(
                SKY_LIGHT_SHIFT, BLOCK_LIGHT_SHIFT, DEPTH_SHIFT, HEIGHT_SHIFT,
                LIGHT_MASK, HEIGHT_DEPTH_MASK
        );
    }
}
