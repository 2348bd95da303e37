package mobius.seedrenderer.dh;

import java.util.Arrays;

/**
 * <p>Scatters each {@link TreeShape} across the surface by hashed cells.</p>
 */
public final class TreeCover {

    private TreeCover() {
    }

    /** Side of one scattering cell, in blocks. */
    public static final int GRID = 5;

    /**
     * Cell probability is trees per chunk scaled by the cell's share of a chunk, 25/256. At 4
     * trees per chunk that gives 0.390625.
     */
    private static final double CHUNK_AREA = 16.0 * 16.0;
    private static final double CELL_AREA = GRID * GRID;
    /**
     * The cap holds only above about 9.2 trees per chunk; 10 trees would give 0.977 and is cut to
     * 0.9.
     */
    private static final double MAX_CELL_PROBABILITY = 0.9;
    /** How far a cell's centre may be pushed off its grid point, and the margin added to reaches. */
    private static final int JITTER = 2;
    /**
     * The ground reports this where a column has no surface. Floating shapes may still stand
     * there; grounded shapes and slope samples reject it.
     */
    public static final int NO_GROUND = Integer.MIN_VALUE;

    //
    //<editor-fold desc="NESTED TYPES">

    /**
     * <p>One biome's local scattering rule.</p>
     */
    public record Rule(
            double treesPerChunk,
            TreeShape[] species,
            double[] cumulative,
            float maxReach,
            int[] lowest,
            int[] highest
    ) {

        /**
         * Without height bands every species grows at any base, since the bands span the whole int
         * range.
         */
        public static Rule of(double treesPerChunk, TreeShape[] species, double[] weights) {
            int[] lowest = new int[species.length];
            int[] highest = new int[species.length];
            Arrays.fill(lowest, Integer.MIN_VALUE);
            Arrays.fill(highest, Integer.MAX_VALUE);
            return of(treesPerChunk, species, weights, lowest, highest);
        }

        /**
         * Weights are normalised into a running sum, so they need not add to one. Weights 1, 3
         * give cumulative 0.25, 1.0.
         */
        public static Rule of(double treesPerChunk, TreeShape[] species, double[] weights,
                              int[] lowest, int[] highest) {
            double total = 0;
            for (double weight : weights)
                total += weight;

            double[] cumulative = new double[weights.length];
            double running = 0;
            for (int i = 0; i < weights.length; i++) {
                running += weights[i] / total;
                cumulative[i] = running;
            }

            // Reach is the widest canopy plus JITTER, because a cell's centre may sit up to JITTER
            // blocks off its grid point.
            float widest = 0.0f;
            boolean floating = false;
            for (TreeShape candidate : species) {
                widest = Math.max(widest, candidate.canopyRadius());
                floating |= candidate.floats();
            }

            Rule rule = new Rule(treesPerChunk, species, cumulative, widest + JITTER, lowest, highest);
            // The ceiling is only raised, never lowered. A floating rule must be built through
            // here before sampling, or its far cells are dropped as absent.
            if (floating)
                floatingPresenceCeiling = Math.max(floatingPresenceCeiling, rule.cellProbability());
            return rule;
        }

        public static Rule single(double treesPerChunk, TreeShape species) {
            return of(treesPerChunk, new TreeShape[]{species}, new double[]{1.0});
        }

        TreeShape pick(double roll) {
            return this.species[this.pickIndex(roll)];
        }

        /**
         * The roll lies in [0, 1). It takes the first species whose running sum exceeds it.
         * Rounding can leave the last sum just below one, so the last species catches what falls
         * through.
         */
        int pickIndex(double roll) {
            for (int i = 0; i < this.cumulative.length; i++)
                if (roll < this.cumulative[i])
                    return i;
            return this.species.length - 1;
        }

        /**
         * Both bounds are inclusive.
         */
        boolean grows(int index, int surfaceTop) {
            return surfaceTop >= this.lowest[index] && surfaceTop <= this.highest[index];
        }

        double cellProbability() {
            return Math.min(MAX_CELL_PROBABILITY, this.treesPerChunk * (CELL_AREA / CHUNK_AREA));
        }
    }

    /**
     * <p>The surface data the scatterer needs.</p>
     */
    public interface Ground {
        int surfaceTopAt(int blockX, int blockZ);

        /** The water top for a floating shape. */
        int waterTop();

        /**
         * <p>The scattering rule for the column itself.</p>
         */
        Rule rulesAt(int blockX, int blockZ);
    }

    /**
     * <p>A column painted by the scatterer.</p>
     *
     * <p>An instance is reused across columns; {@code sample} clears it before it searches.</p>
     */
    public static final class Canopy {

        public TreeShape species;
        public boolean present;
        public boolean trunk;
        public int trunkTop;
        public int leafBottom;
        public int leafTop;

        public TreeTemplate.Column template;
        public int templateBase;

        /**
         * Only the flags and references are reset. The trunk and leaf heights are meaningful only
         * while present is set and template is null.
         */
        void clear() {
            this.present = false;
            this.trunk = false;
            this.species = null;
            this.template = null;
        }

        /**
         * Template columns and parametric columns are compared on this one height, so both kinds
         * can compete in the same search.
         */
        int top() {
            return this.template != null ? this.templateBase + this.template.top() : this.leafTop;
        }
    }
    //</editor-fold>
    //

    //
    //<editor-fold desc="SAMPLING">

    /**
     * <p>Samples the scattering for {@code (blockX, blockZ)}.</p>
     *
     * <p>Marches the nearby cells and keeps the scattered shape that reaches highest over
     * this column.</p>
     */
    public static boolean sample(long seed, int blockX, int blockZ, int surfaceTop, Rule rule, Ground ground, Canopy out) {
        return sample(seed, blockX, blockZ, surfaceTop, rule, ground, out, false);
    }

    /**
     * <p>Samples the scattering.</p>
     *
     * <p>With {@code placedExactly} set, floating shapes are skipped and the search does not
     * open wider for them.</p>
     */
    public static boolean sample(long seed, int blockX, int blockZ, int surfaceTop,
                                 Rule columnRule, Ground ground, Canopy out, boolean placedExactly) {
        out.clear();

        // without ground the column's own rule is used; with ground each cell asks the
        // ground for its rule, and the search opens wider for floating shapes.
        if (ground == null)
            return sampleWithin(seed, blockX, blockZ, surfaceTop, columnRule, null, out, 0, placedExactly);

        // Floating templates reach out from their centre, so the search widens by their radius
        // plus the centre's jitter.
        int floating = placedExactly ? 0 : floatingRadius(columnRule);
        return sampleWithin(seed, blockX, blockZ, surfaceTop, null, ground, out, floating > 0 ? floating + JITTER : 0, placedExactly);
    }

    /**
     * <p>Paints the tallest canopy column among the built templates of the given sites
     * that reach this column.</p>
     *
     * <p>Sites without a built template paint nothing.</p>
     */
    public static void coverFromSites(long seed, int blockX, int blockZ, FeatureSites.Sites sites, Ground columns, int surfaceTop, Canopy out) {
        // The canopy is not cleared here. A site replaces what is already in it only by reaching
        // strictly higher, so it can layer over a prior sample.
        if (sites == null || sites.isEmpty())
            return;

        for (int i = 0; i < sites.count(); i++) {
            TreeTemplate built = sites.built(i);
            if (built == null)
                continue;

            int offsetX = blockX - sites.x(i);
            int offsetZ = blockZ - sites.z(i);

            // only the unrotated template.
            TreeTemplate.Column column = built.columnAt(0, offsetX, offsetZ);
            if (column == null)
                continue;

            if (out.present && column.top() <= out.top())
                continue;

            out.present = true;
            out.species = sites.species(i);
            out.template = column;
            // A zero base means the template column's top is taken as the height itself, with no
            // sink applied.
            out.templateBase = 0;
        }
    }

    /**
     * <p>How far the rule's floating shapes reach with their templates, widened for the
     * diagonal.</p>
     */
    private static int floatingRadius(Rule rule) {
        if (rule == null)
            return 0;
        int widest = 0;
        for (TreeShape species : rule.species()) {
            TreeTemplates.Set captures = species.captures();
            // Only floating species with templates widen the search. A template radius of 6 gives
            // ceil(6 * 1.414) = 9.
            if (species.floats() && captures != null)
                widest = Math.max(widest, (int) Math.ceil(captures.maxRadius() * Math.sqrt(2.0)));
        }
        return widest;
    }

    private static boolean sampleWithin(long seed, int blockX, int blockZ, int surfaceTop,
                                        Rule columnRule, Ground ground, Canopy out,
                                        int floatingReach, boolean placedExactly) {
        if (columnRule == null && ground == null)
            return false;

        // cells within the near reach may hold any shape; the floating reach beyond it
        // only holds floating shapes.
        int nearReach = columnRule != null ? (int) Math.ceil(columnRule.maxReach()) : SEARCH_REACH;
        // Without a column rule each cell asks the ground for its own rule, so the near reach
        // falls back to SEARCH_REACH.
        int reach = Math.max(nearReach, floatingReach);
        // This is ceil((reach + JITTER) / GRID), with at least one ring. A reach of 7 gives 2, so
        // a 5 by 5 block of cells is searched.
        int searchCells = Math.max(1, (reach + JITTER + GRID - 1) / GRID);

        int cellX = Math.floorDiv(blockX, GRID);
        int cellZ = Math.floorDiv(blockZ, GRID);

        for (int dz = -searchCells; dz <= searchCells; dz++) {
            for (int dx = -searchCells; dx <= searchCells; dx++) {
                int gx = cellX + dx;
                int gz = cellZ + dz;

                // nearest distance the jittered centre of this cell can have to the column.
                float reachX = Math.max(0, Math.abs(blockX - gx * GRID) - JITTER);
                float reachZ = Math.max(0, Math.abs(blockZ - gz * GRID) - JITTER);
                float nearest = reachX * reachX + reachZ * reachZ;
                if (nearest > (float) reach * reach)
                    continue;

                // far cells are dropped early when no floating rule could make them present.
                boolean far = nearest > (float) nearReach * nearReach;
                // This uses the same presence hash as the test below. No floating rule's
                // probability exceeds the ceiling, so a cell dropped here would fail that test
                // anyway.
                if (far && hash01(seed, gx, gz, SALT_PRESENT) >= floatingPresenceCeiling)
                    continue;

                // the rule is taken at the cell's jittered centre.
                int centreX = gx * GRID + jitter(seed, gx, gz, SALT_JITTER_X);
                int centreZ = gz * GRID + jitter(seed, gx, gz, SALT_JITTER_Z);

                // Every value for a cell comes from hashes of the cell and the seed. Each column
                // therefore sees the same tree for that cell, whichever column asks.
                Rule rule = columnRule != null ? columnRule : ground.rulesAt(centreX, centreZ);
                if (rule == null || hash01(seed, gx, gz, SALT_PRESENT) >= rule.cellProbability())
                    continue;

                int picked = rule.pickIndex(hash01(seed, gx, gz, SALT_SPECIES));
                TreeShape species = rule.species()[picked];

                // beyond the near reach only floating shapes may stand.
                if (far && !species.floats())
                    continue;

                // exactly placed owners never float.
                if (placedExactly && species.floats())
                    continue;

                float offsetX = blockX - centreX;
                float offsetZ = blockZ - centreZ;
                float radius = (float) Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);

                // floating shapes rest at least on the water top; grounded shapes need
                // ground that is not too steep around the centre.
                int base = ground != null ? ground.surfaceTopAt(centreX, centreZ) : surfaceTop;
                // When ground is null, base is the caller's surfaceTop, and floating shapes are
                // neither raised to the water top nor checked for slope.
                if (base == NO_GROUND && !species.floats())
                    continue;

                if (ground != null && species.floats()) {
                    base = Math.max(base, ground.waterTop());
                } else if (ground != null && tooSteep(ground, centreX, centreZ, base)) {
                    continue;
                }

                // the species' own height band for its base.
                if (!rule.grows(picked, base))
                    continue;

                TreeTemplates.Set captures = species.captures();
                if (captures != null) {
                    TreeTemplate template = captures.pick(hash01(seed, gx, gz, SALT_VARIANT));
                    // This picks one of four rotations, 0 to 3.
                    int rotation = (int) (hash01(seed, gx, gz, SALT_ROTATION) * 4);
                    TreeTemplate.Column column = template.columnAt(rotation, blockX - centreX, blockZ - centreZ);
                    if (column == null)
                        continue;

                    int columnTop = base - species.sinkDepth() + column.top();
                    // Ties keep the earlier cell. Cells run row by row from the lowest dz and dx,
                    // so the first one found wins.
                    if (out.present && columnTop <= out.top())
                        continue;

                    out.present = true;
                    out.species = species;
                    out.template = column;
                    // the template is sunk by the species' sink depth.
                    out.templateBase = base - species.sinkDepth();
                    continue;
                }

                float canopyTop = species.canopyTopAt(radius);
                // Columns within 0.75 blocks of the centre show the trunk even where canopyTopAt
                // reports no cover.
                boolean overTrunk = radius < 0.75f;
                if (canopyTop < 0.0f && !overTrunk)
                    continue;

                int trunkTop = base + species.trunkHeightFor((float) hash01(seed, gx, gz, SALT_HEIGHT));
                // A negative canopy top counts as zero, so a bare trunk column's leaf top equals
                // its trunk top.
                int leafTop = trunkTop + Math.round(Math.max(canopyTop, 0.0f));
                if (out.present && leafTop <= out.top())
                    continue;

                out.present = true;
                out.species = species;
                out.template = null;
                out.trunk = overTrunk;
                out.trunkTop = trunkTop;
                out.leafBottom = trunkTop + Math.round(species.canopyBottomAt(radius));
                out.leafTop = leafTop;
            }
        }

        return out.present;
    }

    /**
     * The roll scaled by GRID truncates to 0 to 4. Less JITTER, that gives an offset of -2 to 2,
     * which matches the JITTER margin used in reaches.
     */
    private static int jitter(long seed, int gx, int gz, long salt) {
        return (int) (hash01(seed, gx, gz, salt) * GRID) - JITTER;
    }

    //</editor-fold>
    //

    //
    //<editor-fold desc="ICE SHEETS">

    /** Ice-sheet noise: a {@code FLOE_SIZE}-block body warped by a {@code FLOE_FRINGE_SIZE}-block fringe; plates have {@code PLATE_LOBES} lobes. */
    private static final int ICE_SHEET_MARGIN = 2, FLOE_SIZE = 34, FLOE_FRINGE_SIZE = 5, PLATE_LOBES = 7;

    /** Strength of the fringe, how far the ice coverage pushes a plate's rim, and the range of each lobe's rate. */
    private static final double FLOE_FRINGE_STRENGTH = 0.45, ICE_SHEET_FRINGE = 7.0, PLATE_LOBE_MIN = 0.45, PLATE_LOBE_MAX = 1.55;

    private static final long SALT_PLATE_LOBE = -6752110988234923001L;

    private static final long SALT_FROZEN_FRINGE = -7723592293110705685L;

    private static final long SALT_FROZEN = -7046029254386353131L;

    /** Highest cell probability of any rule holding a floating species; gates the far cells. */
    private static volatile double floatingPresenceCeiling;

    /**
     * <p>Whether the column lies within the lobed plate of any present cell of this rule.</p>
     */
    public static boolean nearIceberg(long seed, int blockX, int blockZ, Rule rule) {
        if (rule == null)
            return false;

        // Every present cell of the rule counts here, whatever species it picks.
        int reach = (int) Math.ceil(rule.maxReach()) + JITTER;
        int widestExtension = Math.max(0, floatingRadius(rule) + JITTER - (int) Math.ceil(rule.maxReach()));
        // This is the farthest a rim can get: the largest lobe rate, the template extension and
        // the coverage push. A maxReach of 5 without floating templates gives ceil(7 * 1.55 + 7) =
        // 18, which means 4 rings of cells.
        int furthest = (int) Math.ceil(reach * PLATE_LOBE_MAX + widestExtension
                + ICE_SHEET_FRINGE);
        int searchCells = Math.max(1, (furthest + JITTER + GRID - 1) / GRID);

        int cellX = Math.floorDiv(blockX, GRID);
        int cellZ = Math.floorDiv(blockZ, GRID);
        double probability = rule.cellProbability();

        for (int dz = -searchCells; dz <= searchCells; dz++) {
            for (int dx = -searchCells; dx <= searchCells; dx++) {
                int gx = cellX + dx;
                int gz = cellZ + dz;
                if (hash01(seed, gx, gz, SALT_PRESENT) >= probability)
                    continue;

                int centreX = gx * GRID + jitter(seed, gx, gz, SALT_JITTER_X);
                int centreZ = gz * GRID + jitter(seed, gx, gz, SALT_JITTER_Z);

                int offsetX = blockX - centreX;
                int offsetZ = blockZ - centreZ;

                if (offsetX * offsetX + offsetZ * offsetZ <= plateRadiusSquared(seed, gx, gz, blockX, blockZ, offsetX, offsetZ, reach,
                        plateExtension(seed, gx, gz, rule)))
                    return true;
            }
        }

        return false;
    }

    /**
     * <p>The placed-site analogue of {@link #nearIceberg}, for the floating species among
     * the sites.</p>
     */
    public static boolean nearIcebergSite(long seed, int blockX, int blockZ, Rule columnRule, FeatureSites.Sites sites) {
        if (columnRule == null || sites == null || sites.isEmpty())
            return false;

        int reach = (int) Math.ceil(columnRule.maxReach()) + JITTER;
        for (int i = 0; i < sites.count(); i++) {
            TreeShape species = sites.species(i);
            if (!species.floats())
                continue;

            int centreX = sites.x(i);
            int centreZ = sites.z(i);
            int offsetX = blockX - centreX;
            int offsetZ = blockZ - centreZ;

            // The site's block coordinates key the lobe and variant hashes here, where grid
            // coordinates of a cell do in nearIceberg.
            int extension = plateExtension(seed, centreX, centreZ, columnRule, species);
            if (offsetX * offsetX + offsetZ * offsetZ <= plateRadiusSquared(seed, centreX, centreZ, blockX, blockZ, offsetX, offsetZ, reach, extension))
                return true;
        }

        return false;
    }

    /**
     * <p>The cell's island seen as a plate: smoothly blended lobes with rates in
     * {@code [PLATE_LOBE_MIN, PLATE_LOBE_MAX]}, pushed in or out by the ice coverage.</p>
     */
    private static double plateRadiusSquared(long seed, int gx, int gz, int blockX, int blockZ, int offsetX, int offsetZ, int reach, int extension) {
        // The angle lies in [0, 2π], so the lobe index runs from 0 to 7. An index of 7 wraps back
        // to lobe 0, which closes the rim.
        double angle = Math.atan2(offsetZ, offsetX) + Math.PI;
        double lobe = angle / (Math.PI * 2.0) * PLATE_LOBES;
        int lobeIndex = (int) Math.floor(lobe);
        // The smoothstep blend gives the rim no corners where lobes meet.
        double across = smoothstep(lobe - lobeIndex);
        double here = plateLobe(seed, gx, gz, lobeIndex);
        double next = plateLobe(seed, gx, gz, lobeIndex + 1);
        double radius = reach * (here + (next - here) * across) + extension;
        // Coverage around 0.5 leaves the rim in place. Full coverage pushes it out by about 3.5
        // blocks, and none pulls it in by the same amount.
        radius += (iceCoverage(seed, blockX, blockZ) - 0.5) * ICE_SHEET_FRINGE;

        // A negative radius is clamped, so it cannot square into a positive reach. Only the centre
        // column itself still passes.
        return radius <= 0.0 ? 0.0 : radius * radius;
    }

    /**
     * <p>How far the cell's picked template reaches beyond the rule's reach.</p>
     *
     * <p>The species and template picks use the same salts as {@code sampleWithin}.</p>
     */
    private static int plateExtension(long seed, int gx, int gz, Rule rule) {
        // The salts must stay in step with sampleWithin, or the plate would be sized for a
        // different template than the one drawn.
        return plateExtension(seed, gx, gz, rule, rule.pick(hash01(seed, gx, gz, SALT_SPECIES)));
    }

    /** The same, for a species known from another source, the placed sites. */
    private static int plateExtension(long seed, int gx, int gz, Rule rule, TreeShape berg) {
        TreeTemplates.Set captures = berg.captures();
        if (captures == null)
            return 0;

        TreeTemplate template = captures.pick(hash01(seed, gx, gz, SALT_VARIANT));
        // With a template radius of 6 and a maxReach of 5, the extension is 6 + 2 - 5 = 3.
        return Math.max(0, (template.maxRadius() + JITTER) - (int) Math.ceil(rule.maxReach()));
    }

    /** One lobe's rate in the rim's blend. */
    private static double plateLobe(long seed, int gx, int gz, int lobeIndex) {
        int wrapped = Math.floorMod(lobeIndex, PLATE_LOBES);
        // Wrapped stays in 0 to 6, so gx * PLATE_LOBES + wrapped gives each cell and lobe pair its
        // own key.
        double roll = hash01(seed, gx * PLATE_LOBES + wrapped, gz, SALT_PLATE_LOBE);
        return PLATE_LOBE_MIN + roll * (PLATE_LOBE_MAX - PLATE_LOBE_MIN);
    }

    /** Whether the column is ice-covered for the given chance. */
    public static boolean frozen(long seed, int blockX, int blockZ, float chance) {
        // Both shortcuts are needed because coverage can leave [0, 1) by up to 0.225 at the
        // fringe. Without them, a chance of one could still leave some columns open.
        if (chance >= 1.0f)
            return true;

        if (chance <= 0.0f)
            return false;

        return iceCoverage(seed, blockX, blockZ) < chance;
    }

    /**
     * <p>The column's kelp height: zero means none is rooted on it.</p>
     *
     * <p>Kelp grows only in some 40-block patches, and sparsely within them.</p>
     */
    public static int kelpHeight(long seed, int blockX, int blockZ, int maxHeight) {
        int patchX = Math.floorDiv(blockX, 40);
        int patchZ = Math.floorDiv(blockZ, 40);
        // About 62 percent of the 40-block patches hold kelp.
        if (hash01(seed, patchX, patchZ, SALT_KELP_PATCH) >= 0.62)
            return 0;

        // Within a kelp patch, about 16 percent of columns root kelp.
        if (hash01(seed, blockX, blockZ, SALT_KELP) >= 0.16)
            return 0;

        double height = hash01(seed, blockX, blockZ, SALT_KELP_HEIGHT);
        // Squaring the roll skews heights toward short; 0.5 with a maximum of 20 gives 5. The
        // floor of one keeps zero meaning none.
        return Math.max(1, (int) (height * height * maxHeight));
    }
    //</editor-fold>

    //
    //<editor-fold desc="GROUND">

    /** Near search reach when no column rule gives one. */
    private static final int SEARCH_REACH = 10;

    /** Distance of the four slope samples from the centre. */
    private static final int STEEP_SPAN = 3;

    /** Largest height spread among the slope samples that still counts as flat enough. */
    private static final int MAX_SLOPE_DROP = 7;

    /**
     * <p>Whether the ground around a centre is too steep, or partly missing, for a tree.</p>
     */
    private static boolean tooSteep(Ground ground, int centreX, int centreZ, int base) {
        int west = ground.surfaceTopAt(centreX - STEEP_SPAN, centreZ);
        int east = ground.surfaceTopAt(centreX + STEEP_SPAN, centreZ);
        int north = ground.surfaceTopAt(centreX, centreZ - STEEP_SPAN);
        int south = ground.surfaceTopAt(centreX, centreZ + STEEP_SPAN);
        // A missing sample counts as steep, so a centre near the edge of known ground is refused.
        if (west == NO_GROUND || east == NO_GROUND || north == NO_GROUND || south == NO_GROUND)
            return true;

        int lowest = Math.min(Math.min(west, east), Math.min(north, south));
        int highest = Math.max(Math.max(west, east), Math.max(north, south));
        // The spread includes the base itself. A base of 64 with samples from 60 to 68 spreads 8
        // and is too steep.
        return Math.max(highest, base) - Math.min(lowest, base) > MAX_SLOPE_DROP;
    }

    //</editor-fold>

    //
    //<editor-fold desc="NOISE">

    /**
     * <p>A value roughly in {@code [0, 1)}.</p>
     *
     * <p>Two tones: a {@code FLOE_SIZE}-block body, warped by a finer
     * {@code FLOE_FRINGE_SIZE}-block fringe.</p>
     */
    private static double iceCoverage(long seed, int blockX, int blockZ) {
        double sheet = smoothNoise01(seed, blockX, blockZ, FLOE_SIZE, SALT_FROZEN);
        double fringe = smoothNoise01(seed, blockX, blockZ, FLOE_FRINGE_SIZE, SALT_FROZEN_FRINGE);

        // The sheet lies in [0, 1) and the fringe shifts it by up to ±0.225, so the result may
        // fall slightly outside that range.
        return sheet + (fringe - 0.5) * FLOE_FRINGE_STRENGTH;
    }

    /** Bilinear noise through {@code smoothstep} with a seed and salt mixed into the corner hash. */
    private static double smoothNoise01(long seed, int blockX, int blockZ, int scale, long salt) {
        int cellX = Math.floorDiv(blockX, scale);
        int cellZ = Math.floorDiv(blockZ, scale);
        // fx and fz lie in [0, 1), measured across the scale-sized cell that holds the block.
        double fx = smoothstep((blockX - (double) cellX * scale) / scale);
        double fz = smoothstep((blockZ - (double) cellZ * scale) / scale);

        double c00 = hash01(seed, cellX, cellZ, salt);
        double c10 = hash01(seed, cellX + 1, cellZ, salt);
        double c01 = hash01(seed, cellX, cellZ + 1, salt);
        double c11 = hash01(seed, cellX + 1, cellZ + 1, salt);

        double top = c00 + (c10 - c00) * fx;
        double bottom = c01 + (c11 - c01) * fx;
        return top + (bottom - top) * fz;
    }

    /**
     * This is 3t² - 2t³. Its slope is zero at 0 and 1, so the noise has no creases at cell edges.
     */
    private static double smoothstep(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * The same seed, coordinates and salt always give the same value. Distinct salts give a cell
     * independent rolls.
     */
    private static double hash01(long seed, int gx, int gz, long salt) {
        long h = seed * -7046029254386353131L + salt;
        h ^= gx * -4417276706812531889L;
        h ^= gz * 1609587929392839161L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 53 bits are scaled by 2^-53, so the result lies in [0, 1) and never reaches one.
        return (h >>> 11) * 0x1.0p-53;
    }

    //</editor-fold>

    private static final long SALT_PRESENT = 7L;
    private static final long SALT_SPECIES = 19L;
    private static final long SALT_HEIGHT = 41L;
    private static final long SALT_JITTER_X = 81L;
    private static final long SALT_JITTER_Z = 113L;
    private static final long SALT_VARIANT = 2685821657736338717L;
    private static final long SALT_ROTATION = -8161530843051276573L;
    private static final long SALT_KELP_PATCH = -4417276706812531889L;
    private static final long SALT_KELP = 1609587929392839161L;
    private static final long SALT_KELP_HEIGHT = 2870177450012600261L;

}
