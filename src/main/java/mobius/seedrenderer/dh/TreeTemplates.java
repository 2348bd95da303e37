/*
 * Holds, per tree species, the template variants read from bundled NBT resources, with cumulative
 * weights for picking a variant by a random roll and the largest variant radius. load fills the
 * shared map once by calling define for each species. define reads the numbered files, skips any
 * that are missing or unreadable, and turns the remaining weights into a normalised running sum.
 * of and maxRadiusOf only read the map, so they find nothing until load has run.
 */
package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mobius.seedrenderer.SeedRenderer;

/** The bundled tree templates, keyed by the species they generate. */
public final class TreeTemplates {
    private static final double RARE = 0.10;
    private static final double UNCOMMON = 0.45;
    private static final double ISLAND_ONLY = 0.17647058823529413;

    /** The variants of one species, with the largest variant radius for reach budgeting. */
    public record Set(TreeTemplate[] variants, double[] cumulativeWeights, int maxRadius) {
        /** Picks a variant from a roll in [0, 1) by the species' weights. */
        public TreeTemplate pick(double roll) {
            // Scans the sums in order and returns the first variant whose sum exceeds the roll;
            // with sums {0.5, 1.0}, a roll of 0.3 gives variant 0 and 0.7 gives variant 1.
            for (int i = 0; i < cumulativeWeights.length; i++) {
                if (roll < cumulativeWeights[i]) return variants[i];
            }
            // Reached when the roll is not below the last sum, as when rounding leaves that sum
            // just under 1 or the roll is 1 or more.
            return variants[variants.length - 1];
        }
    }

    private static final Map<TreeSpecies, Set> SETS = new EnumMap<>(TreeSpecies.class);
    private static volatile boolean loaded;

    private TreeTemplates() {}

    public static Set of(TreeSpecies species) {
        return SETS.get(species);
    }

    public static int maxRadiusOf(TreeSpecies species) {
        Set set = SETS.get(species);
        return set == null ? 0 : set.maxRadius();
    }

    /** Loads the bundled templates once. */
    public static synchronized void load() {
        // The flag is set before any species is defined, so a later call returns at once even if
        // some templates failed; the method's lock stops two callers from both passing the check.
        if (loaded) return;
        loaded = true;
        // A weight array holds one weight per file number, so oak_1 gets RARE and oak_2 and oak_3
        // get 1; null gives every file weight 1.
        define(TreeSpecies.OAK, "oak", 3, new double[] {RARE, 1, 1});
        define(TreeSpecies.BIRCH, "birch", 3, new double[] {1, 1, RARE});
        define(TreeSpecies.CHERRY, "cherry", 3, null);
        define(TreeSpecies.DARK_OAK, "dark_oak", 2, null);
        define(TreeSpecies.PALE_OAK, "pale_oak", 2, null);
        define(TreeSpecies.ACACIA, "acacia", 3, null);
        define(TreeSpecies.JUNGLE, "jungle_small", 2, null);
        define(TreeSpecies.MEGA_JUNGLE, "jungle_big", 2, null);
        define(TreeSpecies.MANGROVE, "mangrove", 2, null);
        define(TreeSpecies.SPRUCE, "spruce_small", 2, null);
        define(TreeSpecies.MEGA_SPRUCE, "spruce_big", 3, new double[] {1, 1, RARE});
        define(TreeSpecies.SWAMP_OAK, "swamp_oak", 2, null);
        define(TreeSpecies.POPLAR_RED, "poplar_red", 2, null);
        define(TreeSpecies.POPLAR_ORANGE, "poplar_orange", 2, null);
        define(TreeSpecies.POPLAR_YELLOW, "poplar_yellow", 2, null);
        define(TreeSpecies.ICE_SPIKE, "ice_spike", 3, new double[] {RARE, 1, 1});
        define(TreeSpecies.RED_MUSHROOM, "red_mushroom", 1, null);
        // Reads the same red_mushroom files as RED_MUSHROOM but takes two of them, the second at
        // weight ISLAND_ONLY, where RED_MUSHROOM takes only the first.
        define(TreeSpecies.ISLAND_RED_MUSHROOM, "red_mushroom", 2, new double[] {1, ISLAND_ONLY});
        define(TreeSpecies.ICEBERG, "iceberg", 7,
                new double[] {RARE, 1, RARE, 1, 1, 1, UNCOMMON}, TreeTemplate.Anchor.WATERLINE);
        define(TreeSpecies.BLUE_ICEBERG, "iceberg", 7,
                new double[] {RARE, 1, RARE, 1, 1, 1, UNCOMMON}, TreeTemplate.Anchor.WATERLINE);
        SeedRenderer.LOGGER.info("Seed Renderer loaded {} tree templates", SETS.size());
    }

    private static void define(TreeSpecies species, String folder, int count, double[] weights) {
        define(species, folder, count, weights, TreeTemplate.Anchor.TRUNK);
    }

    private static void define(TreeSpecies species, String folder, int count,
            double[] weights, TreeTemplate.Anchor anchor) {
        List<TreeTemplate> loadedVariants = new ArrayList<>(count);
        List<Double> loadedWeights = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            String path = "/assets/seedrenderer/trees/" + folder + "_" + i + ".nbt";
            try (InputStream in = TreeTemplates.class.getResourceAsStream(path)) {
                if (in == null) {
                    SeedRenderer.LOGGER.warn("Seed Renderer missing tree template {}", path);
                    continue;
                }
                loadedVariants.add(TreeTemplate.load(folder + "_" + i, in, anchor));
                // The weight is looked up by file number, not list position, so a skipped file
                // does not shift later weights onto the wrong variant.
                loadedWeights.add(weights == null ? 1.0 : weights[i - 1]);
            } catch (Exception unreadable) {
                SeedRenderer.LOGGER.warn("Seed Renderer could not read tree template {}: {}",
                        path, unreadable.toString());
            }
        }
        // A species with no readable file gets no map entry, so of returns null for it and
        // maxRadiusOf returns 0.
        if (loadedVariants.isEmpty()) return;
        double total = 0;
        for (double w : loadedWeights) total += w;
        double[] cumulative = new double[loadedVariants.size()];
        double running = 0;
        int maxRadius = 0;
        for (int i = 0; i < loadedVariants.size(); i++) {
            // Each weight is divided by the total so the last sum reaches 1: oak's weights 0.10,
            // 1, 1 total 2.10 and give sums of about 0.048, 0.524 and 1.0.
            running += loadedWeights.get(i) / total;
            cumulative[i] = running;
            maxRadius = Math.max(maxRadius, loadedVariants.get(i).maxRadius());
        }
        SETS.put(species, new Set(loadedVariants.toArray(new TreeTemplate[0]), cumulative, maxRadius));
    }
}
