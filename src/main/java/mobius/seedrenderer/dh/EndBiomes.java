package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

public enum EndBiomes {
    /** The central island, within 64 sections of the origin. */
    THE_END,
    HIGHLANDS,
    MIDLANDS,
    BARRENS,
    SMALL_ISLANDS;

    private static final long CENTRE_SECTION_RADIUS_SQUARED = 64L * 64L;

    public static EndBiomes at(SeedColumnSampler sampler, int blockX, int blockZ) {
        // An arithmetic shift floors, so block -1 falls in section -1.
        int sectionX = blockX >> 4;
        int sectionZ = blockZ >> 4;
        // The products are computed as long so that squaring cannot overflow int.
        if ((long) sectionX * sectionX + (long) sectionZ * sectionZ
                <= CENTRE_SECTION_RADIUS_SQUARED) {
            return THE_END;
        }
        // Sample the End island value at the centre block of the section.
        double erosion = sampler.endIslandValue(
                (sectionX * 2 + 1) * 8,
                (sectionZ * 2 + 1) * 8);
        // Values from -0.21875 up to -0.0625 (exclusive) fall through to BARRENS.
        if (erosion > 0.25D) {
            return HIGHLANDS;
        }
        if (erosion >= -0.0625D) {
            return MIDLANDS;
        }
        if (erosion < -0.21875D) {
            return SMALL_ISLANDS;
        }
        return BARRENS;
    }
}
