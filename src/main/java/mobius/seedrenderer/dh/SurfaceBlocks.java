package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the surface and tree cover drawn for each biome, caching results per instance.
 */
public final class SurfaceBlocks {

	/**
	 * Immutable; each with* method returns a copy with one field changed, so a shared Surface is
	 * never altered in place.
	 */
	public record Surface(
	BlockState surface, BlockState filler, TreeCover.Rule trees, boolean snowCapped,
	boolean banded, int minTreeY, int maxFeatureWaterDepth, float frozenChance,
	Surface.Band[] elevationBands, int kelpMaxHeight, BiomeSurfaces.Rule rule
) {

		public record Band(int minY, int maxY, BlockState surface, BlockState filler, boolean banded) {

			/**
			 * Both ends are inclusive, so Band(11, 63, ...) covers y = 11 and y = 63.
			 */
			boolean covers(final int y) {
				return y >= this.minY && y <= this.maxY;
			}

		}

		/**
		 * As minTreeY it means no tree line; as a band's minY it leaves the band open downward.
		 */
		public static final int NO_HEIGHT_GATE = Integer.MIN_VALUE;

		/**
		 * Shared empty array, so bandAt finds nothing and the base blocks apply.
		 */
		private static final Band[] NO_BANDS = new Band[0];

		public Surface(final BlockState surface, final BlockState filler, final TreeCover.Rule trees) {
			this(surface, filler, trees, false, false, NO_HEIGHT_GATE, 0, 0.0f, NO_BANDS, 0, null);
		}

		public Surface withSnowCaps() {
			return new Surface(this.surface, this.filler, this.trees, true, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		public Surface withBands() {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, true, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		/**
		 * Only withTrees clears this gate, so call treesAbove after any tree change.
		 */
		public Surface treesAbove(final int minY) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, minY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		public Surface withFeaturesInWater(final int maxDepth) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, maxDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		public Surface withFrozenSurface(final float chance) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, chance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		public Surface withKelp(final int maxHeight) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, maxHeight, this.rule);
		}

		/**
		 * The array is stored as given. When bands overlap, the one listed first wins.
		 */
		public Surface withElevationBands(final Band... bands) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, bands, this.kelpMaxHeight, this.rule);
		}

		/**
		 * Resets minTreeY, so a tree line set by treesAbove is dropped. A null rule clears trees
		 * entirely.
		 */
		public Surface withTrees(final TreeCover.Rule grown) {
			return new Surface(this.surface, this.filler, grown, this.snowCapped, this.banded, NO_HEIGHT_GATE, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, this.rule);
		}

		public Surface withRule(final BiomeSurfaces.Rule replacement) {
			return new Surface(this.surface, this.filler, this.trees, this.snowCapped, this.banded, this.minTreeY, this.maxFeatureWaterDepth, this.frozenChance, this.elevationBands, this.kelpMaxHeight, replacement);
		}

		public BlockState surfaceAt(final int y) {
			final Band band = this.bandAt(y);
			return band != null ? band.surface() : this.surface;
		}

		public BlockState fillerAt(final int y) {
			final Band band = this.bandAt(y);
			return band != null ? band.filler() : this.filler;
		}

		public boolean bandedAt(final int y) {
			final Band band = this.bandAt(y);
			return band != null ? band.banded() : this.banded;
		}

		/**
		 * Returns the first covering band, or null when none covers y. With no band the base
		 * surface, filler and banding apply.
		 */
		private Band bandAt(final int y) {
			for (final Band band : this.elevationBands) {
				if (band.covers(y)) {
					return band;
				}
			}
			return null;
		}

	}

	private static final BlockState GRASS = state(Blocks.GRASS_BLOCK),
		DIRT = state(Blocks.DIRT),
		SAND = state(Blocks.SAND),
		SANDSTONE = state(Blocks.SANDSTONE),
		TERRACOTTA = state(Blocks.TERRACOTTA),
		SNOW = state(Blocks.SNOW_BLOCK),
		STONE = state(Blocks.STONE),
		GRAVEL = state(Blocks.GRAVEL),
		MYCELIUM = state(Blocks.MYCELIUM),
		PODZOL = state(Blocks.PODZOL),
		MUD = state(Blocks.MUD);

	private static final BlockState PACKED_ICE = state(Blocks.PACKED_ICE),
		RED_SAND = state(Blocks.RED_SAND),
		RED_SANDSTONE = state(Blocks.RED_SANDSTONE),
		COARSE_DIRT = state(Blocks.COARSE_DIRT);

	// Whether stony shores get a band of sand from LITHOSPHERE_SHORE_FLOOR up
	// to the world's sea level instead of bare rock. Off by default.
	// Set by useLithosphereShores and read from generation threads, hence volatile.
	private static volatile boolean lithosphereShores = false;
	/**
	 * Read only when a stony shore is resolved. Surfaces already cached keep the band they were
	 * built with.
	 */
	private static volatile int lithosphereShoreTop = 63;

	// Lowest height of the stony-shore sand band.
	private static final int LITHOSPHERE_SHORE_FLOOR = 11;

	/**
	 * Affects only biomes resolved afterwards. A sea level below LITHOSPHERE_SHORE_FLOOR gives a
	 * band that covers no height.
	 */
	public static void useLithosphereShores(final boolean present, final int seaLevel) {
		lithosphereShores = present;
		lithosphereShoreTop = seaLevel;
	}

	// Badlands: red sand over red sandstone up to this height.
	private static final int BADLANDS_RED_SAND_TOP = 75;

	// Wooded badlands: grass over coarse dirt from this height up.
	private static final int WOODED_BADLANDS_GRASS_BASE = 105;

	// Below this base temperature an otherwise unmatched biome is snow-covered.
	private static final float SNOW_TEMPERATURE = 0.05f;

	// Below this base temperature a biome with trees gets snow caps, and a
	// modded biome's frozen water surface applies.
	private static final float SNOW_CAP_TEMPERATURE = 0.15f;

	// Water depth down to which swamp features still show.
	private static final int SHALLOW_FEATURE_DEPTH = 3;

	// Water depth down to which iceberg features show.
	private static final int DEEP_WATER_FEATURE_DEPTH = 64;

	// Share of a cold ocean's surface that is frozen over.
	private static final float FROZEN_ICE_COVER = 0.55f;

	// Wooded badlands trees only grow above this height.
	private static final int WOODED_BADLANDS_TREE_LINE = 100;

	// River banks at or above this height are grass over dirt.
	private static final int RIVER_BANK_BASE = 63;
	/**
	 * Forests: oaks and birches, weighted 3 to 1.
	 */
	private static final TreeCover.Rule OAK_BIRCH_FOREST = TreeCover.Rule.of(
		8.0, new TreeSpecies[] {TreeSpecies.OAK, TreeSpecies.BIRCH}, new double[] {3.0, 1.0});

	// Pure-birch stands (birch forest / old-growth birch).
	private static final TreeCover.Rule BIRCH_FOREST = TreeCover.Rule.single(10.0, TreeSpecies.BIRCH);

	// Dark forest: dark oaks, with oaks and some giant red and brown mushrooms.
	private static final TreeCover.Rule DARK_FOREST = TreeCover.Rule.of(
		16.0, new TreeSpecies[] {TreeSpecies.DARK_OAK, TreeSpecies.OAK, TreeSpecies.RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM},
		new double[] {10.0, 5.0, 1.0, 1.0});

	// Pale garden: pale oaks.
	private static final TreeCover.Rule PALE_GARDEN = TreeCover.Rule.single(13.0, TreeSpecies.PALE_OAK);

	// Dappled forest: red, orange and yellow poplars with a rare spruce.
	private static final TreeCover.Rule DAPPLED_FOREST = TreeCover.Rule.of(
		5.0, new TreeSpecies[] {TreeSpecies.POPLAR_RED, TreeSpecies.POPLAR_ORANGE, TreeSpecies.POPLAR_YELLOW, TreeSpecies.SPRUCE},
		new double[] {1.0, 1.0, 1.0, 0.03});

	// Plains: a very faint scatter of oaks.
	private static final TreeCover.Rule PLAINS = TreeCover.Rule.single(0.03, TreeSpecies.OAK);

	/**
	 * Taigas, snowy taiga and grove: spruce only.
	 */
	private static final TreeCover.Rule TAIGA = TreeCover.Rule.single(10.0, TreeSpecies.SPRUCE);

	// Old-growth taigas: spruce with a share of giant spruce.
	private static final TreeCover.Rule OLD_GROWTH_TAIGA = TreeCover.Rule.of(
		13.0, new TreeSpecies[] {TreeSpecies.SPRUCE, TreeSpecies.MEGA_SPRUCE}, new double[] {2.0, 1.0});

	// Tallest kelp drawn in kelp-bearing oceans.
	private static final int KELP_MAX_HEIGHT = 22;

	/**
	 * Savanna: acacias and oaks, weighted 4 to 1.
	 */
	private static final TreeCover.Rule SAVANNA = TreeCover.Rule.of(
		1.1, new TreeSpecies[] {TreeSpecies.ACACIA, TreeSpecies.OAK}, new double[] {4.0, 1.0});

	/**
	 * Jungle: jungle trees, giant jungle trees and jungle bushes, weighted 8 to 1 to 4.
	 */
	private static final TreeCover.Rule JUNGLE = TreeCover.Rule.of(
		50.0, new TreeSpecies[] {TreeSpecies.JUNGLE, TreeSpecies.MEGA_JUNGLE, TreeSpecies.JUNGLE_BUSH},
		new double[] {8.0, 1.0, 4.0});

	// Bamboo jungle: mostly bamboo, with some jungle and giant jungle trees.
	private static final TreeCover.Rule BAMBOO_JUNGLE = TreeCover.Rule.of(
		90.0, new TreeSpecies[] {TreeSpecies.BAMBOO, TreeSpecies.JUNGLE, TreeSpecies.MEGA_JUNGLE},
		new double[] {10.0, 2.0, 1.0});

	// Sparse jungle: a light mix of jungle trees and bushes.
	private static final TreeCover.Rule SPARSE_JUNGLE = TreeCover.Rule.of(
		2.2, new TreeSpecies[] {TreeSpecies.JUNGLE, TreeSpecies.JUNGLE_BUSH},
		new double[] {2.0, 1.0});

	/**
	 * Desert: cacti only.
	 */
	private static final TreeCover.Rule DESERT_CACTUS = TreeCover.Rule.single(0.5, TreeSpecies.CACTUS);

	/**
	 * Badlands: cacti only.
	 */
	private static final TreeCover.Rule BADLANDS_CACTUS = TreeCover.Rule.single(0.22, TreeSpecies.CACTUS);

	// Wooded badlands: open oak woodland.
	private static final TreeCover.Rule WOODED_BADLANDS = TreeCover.Rule.single(2.5, TreeSpecies.OAK);

	// Cherry grove: cherry trees.
	private static final TreeCover.Rule CHERRY = TreeCover.Rule.single(3.5, TreeSpecies.CHERRY);

	// Mangrove swamp: dense mangroves.
	private static final TreeCover.Rule MANGROVE = TreeCover.Rule.single(25.0, TreeSpecies.MANGROVE);

	// Swamp: swamp oaks.
	private static final TreeCover.Rule SWAMP = TreeCover.Rule.single(2.2, TreeSpecies.SWAMP_OAK);

	// Windswept forest: spruce.
	private static final TreeCover.Rule WINDSWEPT_FOREST = TreeCover.Rule.single(2.5, TreeSpecies.SPRUCE);

	// Windswept hills: spruce with some oak.
	private static final TreeCover.Rule WINDSWEPT_HILLS = TreeCover.Rule.of(
		2.0, new TreeSpecies[] {TreeSpecies.SPRUCE, TreeSpecies.OAK}, new double[] {3.0, 1.0});

	// Ice spikes.
	private static final TreeCover.Rule ICE_SPIKES = TreeCover.Rule.single(2.5, TreeSpecies.ICE_SPIKE);

	// Icebergs over the open ocean; deep frozen oceans add blue icebergs.
	private static final TreeCover.Rule ICEBERGS = TreeCover.Rule.single(0.35, TreeSpecies.ICEBERG);
	/**
	 * Deep frozen ocean: icebergs and blue icebergs, weighted 3 to 1.
	 */
	private static final TreeCover.Rule DEEP_ICEBERGS = TreeCover.Rule.of(
		0.2, new TreeSpecies[] {TreeSpecies.ICEBERG, TreeSpecies.BLUE_ICEBERG}, new double[] {3.0, 1.0});

	// Mushroom fields: huge red and brown mushrooms in equal share.
	private static final TreeCover.Rule MUSHROOM_FIELDS = TreeCover.Rule.of(
		2.0, new TreeSpecies[] {TreeSpecies.ISLAND_RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM}, new double[] {1.0, 1.0});

	/**
	 * Keyed by Holder identity, so another Holder object for the same biome is resolved again. The
	 * map has no locking, so each instance needs one thread at a time or outside locking.
	 */
	private final Reference2ObjectMap<Holder<Biome>, Surface> cache = new Reference2ObjectOpenHashMap<>();

	public Surface surfaceFor(final Holder<Biome> biome) {
		final Surface cached = this.cache.get(biome);
		if (cached != null) {
			return cached;
		}
		// resolve never returns null, so a null from get always means not yet cached.
		final Surface resolved = resolve(biome);
		this.cache.put(biome, resolved);
		return resolved;
	}

	/**
	 * Order matters. Trees are settled before snow caps are tested, so a biome whose trees were
	 * cleared gets no caps.
	 */
	private static Surface resolve(final Holder<Biome> biome) {
		Surface base = resolveBase(biome);
		// A vanilla biome keeps its base trees unless the tree table names a
		// rule for it; a modded biome always takes the table's rule.
		if (BiomeTrees.covers(biome)) {
			final TreeCover.Rule grown = BiomeTrees.ruleFor(biome);
			// A modded biome with no table rule gets null here, which removes the base trees.
			if (grown != null || !vanilla(biome)) {
				base = base.withTrees(grown);
			}
		}
		if (BiomeSurfaces.covers(biome)) {
			base = base.withRule(BiomeSurfaces.ruleFor(biome));
		}
		// Vanilla biomes already carry their water features from resolveBase.
		if (!vanilla(biome)) {
			base = withWater(base, biome, BiomeTrees.waterFor(biome));
		}
		// Uses the final tree rule, so snow caps never go on a biome without trees.
		if (base.trees() != null && biome.value().getBaseTemperature() < SNOW_CAP_TEMPERATURE) {
			base = base.withSnowCaps();
		}
		return base;
	}

	private static boolean vanilla(final Holder<Biome> biome) {
		// A holder with no key counts as vanilla: it keeps base trees and gets no water features.
		return biome.unwrapKey()
			.map(key -> "minecraft".equals(key.identifier().getNamespace()))
			.orElse(true);
	}

	// Applies a modded biome's water features: icebergs in deep water, a
	// frozen surface when cold, and kelp where none is set yet.
	private static Surface withWater(final Surface base, final Holder<Biome> biome, final BiomeTrees.Water water) {
		if (!water.any()) {
			return base;
		}
		Surface surface = base;
		if (water.bergs()) {
			surface = surface.withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH);
		}
		if (water.frozenTop() && biome.value().getBaseTemperature() < SNOW_CAP_TEMPERATURE) {
			surface = surface.withFrozenSurface(FROZEN_ICE_COVER);
		}
		// Keeps an existing kelp height instead of overwriting it.
		if (water.kelp() && surface.kelpMaxHeight() == 0) {
			surface = surface.withKelp(KELP_MAX_HEIGHT);
		}
		return surface;
	}

	// The biome's base top block, without tree, rule or water overrides.
	static BlockState tableTop(final Holder<Biome> biome) {
		return resolveBase(biome).surface();
	}

	/**
	 * First match wins. Each single biome is tested before a tag that also holds it, such as
	 * wooded badlands before IS_BADLANDS, bamboo jungle before IS_JUNGLE, and frozen oceans before
	 * IS_OCEAN.
	 */
	private static Surface resolveBase(final Holder<Biome> biome) {
		if (biome.is(Biomes.DESERT)) {
			return new Surface(SAND, SANDSTONE, DESERT_CACTUS);
		}
		if (biome.is(Biomes.WOODED_BADLANDS)) {
			// Example: y = 70 gives red sand, unbanded; y = 90 gives banded terracotta; y = 110
			// gives grass over coarse dirt. Trees grow only above y = 100.
			return new Surface(TERRACOTTA, TERRACOTTA, WOODED_BADLANDS)
				.withBands()
				.treesAbove(WOODED_BADLANDS_TREE_LINE)
				.withElevationBands(
					// Red sand low down, grass high up.
					new Surface.Band(Surface.NO_HEIGHT_GATE, BADLANDS_RED_SAND_TOP, RED_SAND, RED_SANDSTONE, false),
					new Surface.Band(WOODED_BADLANDS_GRASS_BASE, Integer.MAX_VALUE, GRASS, COARSE_DIRT, false));
		}
		if (biome.is(Biomes.BADLANDS) || biome.is(Biomes.ERODED_BADLANDS) || biome.is(BiomeTags.IS_BADLANDS)) {
			// Banded terracotta, with red sand at low altitude.
			return new Surface(TERRACOTTA, TERRACOTTA, BADLANDS_CACTUS)
				.withBands()
				.withElevationBands(new Surface.Band(Surface.NO_HEIGHT_GATE, BADLANDS_RED_SAND_TOP, RED_SAND, RED_SANDSTONE, false));
		}
		if (biome.is(Biomes.JAGGED_PEAKS)) {
			return new Surface(SNOW, STONE, null);
		}
		if (biome.is(Biomes.STONY_SHORE)) {
			// With Lithosphere shores on, sand between the shore floor and sea level.
			return lithosphereShores
			? new Surface(STONE, STONE, null).withElevationBands(
				new Surface.Band(LITHOSPHERE_SHORE_FLOOR, lithosphereShoreTop, SAND, SANDSTONE, false))
			: new Surface(STONE, STONE, null);
		}
		if (biome.is(Biomes.STONY_PEAKS)) {
			return new Surface(STONE, STONE, null);
		}
		if (biome.is(Biomes.ICE_SPIKES)) {
			return new Surface(SNOW, PACKED_ICE, ICE_SPIKES);
		}
		if (biome.is(Biomes.SNOWY_SLOPES)) {
			return new Surface(SNOW, STONE, null);
		}
		if (biome.is(Biomes.FROZEN_PEAKS)) {
			return new Surface(SNOW, PACKED_ICE, null);
		}
		if (biome.is(Biomes.MUSHROOM_FIELDS)) {
			return new Surface(MYCELIUM, DIRT, MUSHROOM_FIELDS);
		}
		if (biome.is(BiomeTags.IS_BEACH)) {
			return new Surface(SAND, SANDSTONE, null);
		}
		if (biome.is(Biomes.DEEP_FROZEN_OCEAN)) {
			return new Surface(GRAVEL, STONE, DEEP_ICEBERGS).withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH);
		}
		if (biome.is(Biomes.FROZEN_OCEAN)) {
			return new Surface(GRAVEL, STONE, ICEBERGS).withFeaturesInWater(DEEP_WATER_FEATURE_DEPTH)
				.withFrozenSurface(FROZEN_ICE_COVER);
		}
		if (biome.is(Biomes.FROZEN_RIVER)) {
			// A chance of 1.0 freezes the whole surface.
			return new Surface(GRAVEL, STONE, null).withFrozenSurface(1.0f);
		}
		if (biome.is(Biomes.WARM_OCEAN)) {
			return new Surface(SAND, SANDSTONE, null);
		}
		if (biome.is(Biomes.LUKEWARM_OCEAN) || biome.is(Biomes.DEEP_LUKEWARM_OCEAN)) {
			return new Surface(SAND, SANDSTONE, null).withKelp(KELP_MAX_HEIGHT);
		}
		if (biome.is(BiomeTags.IS_RIVER)) {
			// Gravel bed, grassy banks from RIVER_BANK_BASE up.
			return new Surface(GRAVEL, STONE, null)
				.withElevationBands(new Surface.Band(RIVER_BANK_BASE, Integer.MAX_VALUE, GRASS, DIRT, false));
		}
		if (biome.is(BiomeTags.IS_OCEAN)) {
			return new Surface(GRAVEL, STONE, null).withKelp(KELP_MAX_HEIGHT);
		}
		if (biome.is(Biomes.DARK_FOREST)) {
			return new Surface(GRASS, DIRT, DARK_FOREST);
		}
		if (biome.is(Biomes.PALE_GARDEN)) {
			return new Surface(GRASS, DIRT, PALE_GARDEN);
		}
		if (biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST)) {
			return new Surface(GRASS, DIRT, BIRCH_FOREST);
		}
		if (biome.is(Biomes.OLD_GROWTH_PINE_TAIGA) || biome.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA)) {
			return new Surface(PODZOL, DIRT, OLD_GROWTH_TAIGA);
		}
		if (biome.is(Biomes.SNOWY_TAIGA)) {
			return new Surface(SNOW, DIRT, TAIGA);
		}
		if (biome.is(Biomes.GROVE)) {
			return new Surface(SNOW, DIRT, TAIGA);
		}
		if (biome.is(BiomeTags.IS_TAIGA)) {
			return new Surface(GRASS, DIRT, TAIGA);
		}
		if (biome.is(Biomes.BAMBOO_JUNGLE)) {
			return new Surface(GRASS, DIRT, BAMBOO_JUNGLE);
		}
		if (biome.is(Biomes.SPARSE_JUNGLE)) {
			return new Surface(GRASS, DIRT, SPARSE_JUNGLE);
		}
		if (biome.is(BiomeTags.IS_JUNGLE)) {
			return new Surface(GRASS, DIRT, JUNGLE);
		}
		if (biome.is(Biomes.CHERRY_GROVE)) {
			return new Surface(GRASS, DIRT, CHERRY);
		}
		if (biome.is(Biomes.MANGROVE_SWAMP)) {
			return new Surface(MUD, MUD, MANGROVE).withFeaturesInWater(SHALLOW_FEATURE_DEPTH);
		}
		if (biome.is(Biomes.SWAMP)) {
			return new Surface(GRASS, DIRT, SWAMP).withFeaturesInWater(SHALLOW_FEATURE_DEPTH);
		}
		if (biome.is(Biomes.WINDSWEPT_FOREST)) {
			return new Surface(GRASS, DIRT, WINDSWEPT_FOREST);
		}
		if (biome.is(Biomes.WINDSWEPT_HILLS) || biome.is(Biomes.WINDSWEPT_GRAVELLY_HILLS)) {
			return new Surface(GRASS, DIRT, WINDSWEPT_HILLS);
		}
		if (biome.is(BiomeTags.IS_SAVANNA)) {
			return new Surface(GRASS, DIRT, SAVANNA);
		}
		if (biome.is(Biomes.DAPPLED_FOREST)) {
			return new Surface(GRASS, DIRT, DAPPLED_FOREST);
		}
		if (biome.is(BiomeTags.IS_FOREST)) {
			return new Surface(GRASS, DIRT, OAK_BIRCH_FOREST);
		}
		if (biome.is(Biomes.MEADOW)) {
			return new Surface(GRASS, DIRT, null);
		}
		// Anything else: snow when cold, otherwise grass with sparse oaks.
		if (biome.value().getBaseTemperature() < SNOW_TEMPERATURE) {
			return new Surface(SNOW, DIRT, null);
		}
		return new Surface(GRASS, DIRT, PLAINS);
	}

	private static BlockState state(final Block block) {
		return block.defaultBlockState();
	}

}
