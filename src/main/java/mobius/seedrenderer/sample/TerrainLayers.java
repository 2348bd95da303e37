package mobius.seedrenderer.sample;

/**
 * How far the true surface can depart from the single-surface estimate a
 * preliminary heightmap gives, in one direction or the other.
 */
public record TerrainLayers(int reachUp, int reachDown) {
    // Number of sample columns along each side of the probe grid.
    private static final int GRID = 16;
    // Distance in blocks between neighbouring sample columns.
    private static final int SPACING = 181;
    // Minimum height of an air run, in cells, for it to count as a gap.
    private static final int GAP_SAMPLES = 2;
    // How many cells beneath the lower of the estimate and sea level to scan.
    private static final int CELLS_BELOW = 8;
    // Extra cells of margin added to both reaches.
    private static final int SAFETY_CELLS = 2;

    /**
     * Scans a grid of columns centred on the origin and measures how far solid
     * ground reaches above the surface estimate and how far dry gaps reach
     * below it.
     */
    public static TerrainLayers probe(SeedHeightSampler heights) {
        int step = heights.cellHeight();
        int minY = heights.minY();
        int top = heights.maxY() - 1;
        int ceiling = heights.seaLevel();
        int reachUp = 0;
        int reachDown = 0;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                // With 16 columns and a spacing of 181, x and z run from -1448 to 1267, so the
                // grid sits one spacing off-centre toward negative.
                int x = (i - GRID / 2) * SPACING;
                int z = (j - GRID / 2) * SPACING;
                int estimate = heights.preliminaryHeight(x, z);
                // The scan stops 8 cells below the lower of the estimate and sea level, but never
                // below minY.
                int bottom = Math.max(minY, Math.min(estimate, ceiling) - CELLS_BELOW * step);
                boolean stratum = false;
                // MIN_VALUE marks that no air run is open.
                int airSince = Integer.MIN_VALUE;
                for (int y = top; y >= bottom; y -= step) {
                    if (heights.solidAt(x, y, z)) {
                        if (!stratum) {
                            stratum = true;
                            // Only the first solid cell from the top counts. A first cell below
                            // the estimate cannot lower reachUp under 0.
                            reachUp = Math.max(reachUp, y - estimate);
                        } else if (airSince != Integer.MIN_VALUE && airSince - y >= GAP_SAMPLES * step
                                && airSince >= ceiling) {
                            // A tall enough gap below the first solid cell whose
                            // top lies at or above sea level.
                            reachDown = Math.max(reachDown, estimate - y);
                        }
                        // Any solid cell closes the open air run.
                        airSince = Integer.MIN_VALUE;
                    } else if (stratum && airSince == Integer.MIN_VALUE) {
                        // Air is recorded only once ground has been seen, so open sky never counts
                        // as a gap.
                        airSince = y;
                    }
                }
            }
        }
        // With a step of 8, each reach grows by 16 blocks.
        return new TerrainLayers(reachUp + SAFETY_CELLS * step, reachDown + SAFETY_CELLS * step);
    }

    /** A readable summary of the layers; null means one surface per column. */
    public static String describe(TerrainLayers layers) {
        return layers == null
                ? "one surface per column"
                : "layered, islands up to " + layers.reachUp() + " blocks above the surface estimate"
                        + " and gaps down to " + layers.reachDown() + " below it";
    }
}
