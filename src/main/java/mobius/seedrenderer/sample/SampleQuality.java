package mobius.seedrenderer.sample;

/**
 * How much work a single surface sample is allowed to do.
 */
public enum SampleQuality {

    DRAFT,
    STANDARD,
    /**
     * Starts from the full density.
     */
    EXACT;

    /**
     * @return the baseline density the ladder starts from at this quality
     */
    public SurfaceDensity density() {
        // DRAFT and STANDARD both start from TERRAIN; only EXACT uses FULL.
        return this == EXACT ? SurfaceDensity.FULL : SurfaceDensity.TERRAIN;
    }


    /**
     * The quality a column should be drawn at, from its detail level.
     *
     * @param detailLevel the DH detail level.
     *
     * @return currently always {@link #STANDARD}
     */
    public static SampleQuality forDetailLevel(final byte detailLevel) {
        // The detail level is not used.
        return STANDARD;
    }

}
