package mobius.seedrenderer.dh;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.IcebergFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

/**
 * Where the game puts generated features, rather than where the sampler
 * would guess them.
 *
 * <p>The placement chain of each placed iceberg feature is run the way the game
 * runs it, chunk by chunk, and the iceberg is grown by {@link TreeGrower} where
 * the chain lands.</p>
 */
public final class FeatureSites
{
	/**
	 * A feature does not fit inside its own chunk, so the chunks that can reach
	 * into the request are asked as well.
	 */
	private static final int REACH = 96;

	/** Squares spanning more chunks than this are not asked. */
	private static final int MAX_CHUNKS = 8192;

	/** Grown sites remembered before the cache is cleared. */
	private static final int GROWN_LIMIT = 4096;

	/** @param step the decoration step the game places it at. */
	private record Placed(TreeShape species, PlacedFeature feature, int step, int index) {}

	/** @param built grown by {@link TreeGrower}. */
	public record Site(int x, int z, TreeShape species, TreeTemplate built) {}

	/** Everything that can be built without yet knowing the terrain. */
	public static final class World
	{
		private final long seed;
		private final int minY;
		private final int seaLevel;
		private final List<Placed> placed;
		private final TreeGrower.World world;

		/** Grown sites per chunk and feature, cleared once it reaches {@link #GROWN_LIMIT}. */
		private final ConcurrentHashMap<Long, List<Site>> grown =
				new ConcurrentHashMap<>();

		/** The terrain and biomes bound to the sampler in hand, per thread. */
		private record Bound(
				SeedColumnSampler       sampler,
				TreeGrower.Terrain      terrain,
				Function<BlockPos, Holder<Biome>> biomes)
		{
		}

		private final ThreadLocal<Bound> bound = new ThreadLocal<>();

		/** Whether the first scan has been logged. */
		private volatile boolean scanned;

		/** Species already reported once. */
		private final Set<TreeShape> told = ConcurrentHashMap.newKeySet();

		private World(
				long seed,
				int minY,
				int seaLevel,
				List<Placed> placed,
				TreeGrower.World world)
		{
			this.seed = seed;
			this.minY = minY;
			this.seaLevel = seaLevel;
			this.placed = placed;
			this.world = world;
		}

		/** Whether the game places this species at all. */
		public boolean draws(TreeShape species)
		{
			for (var present : placed)
			{
				if (present.species() == species)
					return true;
			}

			return false;
		}

		/**
		 * What the game would put down in this square.
		 *
		 * @return the sites, or {@code null} when the square spans too many chunks.
		 */
		public Sites in(
				SeedColumnSampler sampler,
				int originX,
				int originZ,
				int widthInBlocks)
		{
			// The arithmetic shift floors negative coordinates. With originX 0, REACH 96 and width
			// 512, chunks run from -6 to 38, so 45 by 45 gives 2025 chunks.
			int fromChunkX = (originX - REACH) >> 4;
			int fromChunkZ = (originZ - REACH) >> 4;
			int toChunkX   = (originX + widthInBlocks + REACH) >> 4;
			int toChunkZ   = (originZ + widthInBlocks + REACH) >> 4;

			// The product is taken in long so that very wide squares cannot overflow before the
			// MAX_CHUNKS test.
			long chunks = (long) (toChunkX - fromChunkX + 1) * (toChunkZ - fromChunkZ + 1);

			if (chunks > MAX_CHUNKS)
				return null;

			List<Site> found = new ArrayList<>();
			// One random per call. Its state is reseeded for each chunk and feature below, so
			// sites do not depend on the order in which chunks are visited.
			var random = new WorldgenRandom(new XoroshiroRandomSource(seed));
			var state = bound.get();

			// Rebind when this thread moves to another sampler.
			if (state == null || state.sampler() != sampler)
			{
				state = new Bound(sampler,
						new FrozenSurface(PaintedChunks.terrain(sampler, seaLevel),
								sampler, new SurfaceBlocks(), seed, seaLevel),
						biomesAsTheGameAsks(sampler, seed));

				bound.set(state);
			}

			var level = level(sampler, random);

			// One placement context per feature, shared by every chunk of the square.
			var contexts = new PlacementContext[placed.size()];

			for (int i = 0; i < contexts.length; i++)
				contexts[i] = new PlacementContext(level, world.generator(), Optional.of(placed.get(i).feature()));

			for (int chunkX = fromChunkX; chunkX <= toChunkX; chunkX++)
			{
				for (int chunkZ = fromChunkZ; chunkZ <= toChunkZ; chunkZ++)
				{
					// The decoration seed is derived from the chunk's block corner, and the
					// feature seed from the feature's index and step. Seeding in this order
					// reproduces the game's random stream for that feature.
					long decorated = random.setDecorationSeed(seed, chunkX << 4, chunkZ << 4);

					for (int i = 0; i < contexts.length; i++)
					{
						var candidate = placed.get(i);

						random.setFeatureSeed(decorated, candidate.index(), candidate.step());
						place(contexts[i], random, candidate, chunkX, chunkZ, found);
					}
				}
			}

			if (!scanned)
			{
				scanned = true;

				SeedRenderer.LOGGER.info(
						"Seed Renderer found {} of them in the first {} chunks it scanned",
						found.size(), chunks);
			}

			return found.isEmpty() ? Sites.NONE : new Sites(found);
		}

		/**
		 * One feature in one chunk: runs its placement modifiers from the
		 * chunk's corner and records the sites it lands on.
		 */
		private void place(
				PlacementContext        context,
				WorldgenRandom          random,
				Placed                  candidate,
				int                     chunkX,
				int                     chunkZ,
				List<Site>              into)
		{
			try
			{
				// The chain starts at the chunk's corner at the bottom of the world. The modifiers
				// are what move it to the actual spot.
				List<BlockPos> carried = new ArrayList<>(List.of(new BlockPos(chunkX << 4, minY, chunkZ << 4)));

				for (var modifier : candidate.feature().placement())
				{
					List<BlockPos> next = new ArrayList<>();

					// A modifier can emit any number of positions. If one emits none, every later
					// step receives nothing and the chunk has no hits.
					for (var pos : carried)
						modifier.modify(context, random, pos, next::add);

					carried = next;
				}

				// Any hit does here: only the first one becomes an anchor in built().
				var hits = carried.stream().toList();

				if (hits.isEmpty())
					return;

				for (var site : built(candidate, chunkX, chunkZ, hits))
					into.add(site);
			}
			catch (RuntimeException | StackOverflowError | LinkageError unanswerable)
			{
				// Reported once per species.
				if (told.add(candidate.species()))
					SeedRenderer.LOGGER.info(
							"Seed Renderer could not ask where {} goes, so those are scattered as before ({})",
							candidate.species(), unanswerable.toString());
			}
		}

		/**
		 * Grows the feature for this chunk, anchored on its first placed
		 * position, and remembers the result.
		 */
		private List<Site> built(
				Placed    candidate,
				int       chunkX,
				int       chunkZ,
				List<BlockPos> hits)
		{
			// The cache key is built from the chunk pair and the feature's index within its step.
			long key = (((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL)) * 31L + candidate.index();
			var known = grown.get(key);

			// A cached result is returned whatever the hits are. The hits only matter the first
			// time a chunk and feature are grown.
			if (known != null)
				return known;

			// in() sets the binding on this thread before any call to place(), so state is never
			// null here.
			var state = bound.get();
			var blocks = TreeGrower.growPlaced(candidate.feature(), candidate.index(), candidate.step(),
					state.terrain(), world, state.biomes(), seed, chunkX, chunkZ);

			var sites = new ArrayList<Site>(hits.size());

			// An empty growth is still cached, as an empty list, so it is not grown again.
			if (!blocks.positions().isEmpty())
			{
				// Only the first hit anchors the feature, so each chunk and feature yields at most
				// one site.
				var anchor = hits.get(0);
				var relative = new ArrayList<BlockPos>(blocks.positions().size());

				for (var pos : blocks.positions())
					relative.add(new BlockPos(pos.getX() - anchor.getX(), pos.getY() - minY, pos.getZ() - anchor.getZ()));

				sites.add(new Site(anchor.getX(), anchor.getZ(), candidate.species(),
						TreeTemplate.placed("iceberg", relative, blocks.states())));

				if (told.add(candidate.species()))
				{
					int minX = Integer.MAX_VALUE; int maxX = Integer.MIN_VALUE;
					// These locals shadow the minY field. Inside this block they hold the grown
					// blocks' bounds.
					int minY = Integer.MAX_VALUE; int maxY = Integer.MIN_VALUE;

					for (var pos : blocks.positions())
					{
						minX = Math.min(minX, pos.getX()); maxX = Math.max(maxX, pos.getX());
						minY = Math.min(minY, pos.getY()); maxY = Math.max(maxY, pos.getY());
					}

					SeedRenderer.LOGGER.info(
							"Seed Renderer grew its first {} at {}, {}: {} blocks, {} wide, y {}..{}",
							candidate.species(), anchor.getX(), anchor.getZ(),
							blocks.positions().size(), maxX - minX + 1, minY, maxY);
				}
			}

			// The whole cache is dropped at the limit rather than evicting entries one by one.
			if (grown.size() >= GROWN_LIMIT)
				grown.clear();

			grown.put(key, sites);

			return sites;
		}

		/** The level that {@link TreeGrower} places against. */
		private WorldGenLevel level(SeedColumnSampler sampler, WorldgenRandom random)
		{
			return TreeGrower.placementLevel(
					PaintedChunks.terrain(sampler, seaLevel),
					world,
					random,
					pos -> sampler.biome(pos.getX(), pos.getY(), pos.getZ()),
					seed);
		}
	}

	/**
	 * The biome at a block as the game reads it: through a {@link BiomeManager}
	 * over the sampler's quart biomes.
	 */
	private static Function<BlockPos, Holder<Biome>> biomesAsTheGameAsks(SeedColumnSampler sampler, long seed)
	{
		var manager = new BiomeManager(
				(x, y, z) -> sampler.biome(x << 2, y << 2, z << 2),
				BiomeManager.obfuscateSeed(seed));

		return manager::getBiome;
	}

	/**
	 * The painted terrain, with ice at sea level wherever the surface there
	 * can freeze.
	 */
	private static final class FrozenSurface implements TreeGrower.Terrain
	{
		private static final BlockState ICE = Blocks.ICE.defaultBlockState();

		private final TreeGrower.Terrain inner;
		private final SeedColumnSampler sampler;
		private final SurfaceBlocks palette;
		private final long seed;
		private final int seaLevel;

		FrozenSurface(TreeGrower.Terrain inner, SeedColumnSampler sampler, SurfaceBlocks palette, long seed, int seaLevel)
		{
			this.inner = inner;
			this.sampler = sampler;
			this.palette = palette;
			this.seed = seed;
			this.seaLevel = seaLevel;
		}

		@Override
		public BlockState at(int x, int y, int z)
		{
			// Ice appears only at exactly sea level, in a column whose ocean floor is at or below
			// sea level and whose biome's surface has a freeze chance.
			if (y == seaLevel && frozen(x, z) && inner.surface(Heightmap.Types.OCEAN_FLOOR, x, z) <= seaLevel)
				return ICE;

			return inner.at(x, y, z);
		}

		@Override
		public int surface(Heightmap.Types type, int x, int z)
		{
			return inner.surface(type, x, z);
		}

		/** Whether the surface at sea level in this column can freeze. */
		private boolean frozen(int x, int z)
		{
			return palette.surfaceFor(sampler.biome(x, seaLevel, z)).frozenChance() > 0.0f;
		}
	}

	public static final class Sites
	{
		/**
		 * A single shared instance is returned for every square with no sites.
		 */
		static final Sites NONE = new Sites(List.of());

		private final int[]                x;
		private final int[]                z;
		private final TreeShape[]          species;
		private final TreeTemplate[]       built;

		Sites(List<Site> sites)
		{
			x       = new int[sites.size()];
			z       = new int[sites.size()];
			species = new TreeShape[sites.size()];
			built   = new TreeTemplate[sites.size()];

			for (int i = 0; i < sites.size(); i++)
			{
				var site = sites.get(i);
				x[i] = site.x();
				z[i] = site.z();
				species[i] = site.species();
				built[i] = site.built();
			}
		}

		public boolean isEmpty()
		{
			return x.length == 0;
		}

		public int count()
		{
			return x.length;
		}

		public int x(int index)
		{
			return x[index];
		}

		public int z(int index)
		{
			return z[index];
		}

		public TreeShape species(int index)
		{
			return species[index];
		}

		public TreeTemplate built(int index)
		{
			return built[index];
		}
	}

	/**
	 * Reads the placement chain of this level's generator, or {@code null}
	 * when it cannot be read or places nothing asked after.
	 */
	public static World forLevel(
			ChunkGenerator         generator,
			ServerLevel            level,
			long                   seed,
			int                    minY,
			int                    height,
			int                    seaLevel)
	{
		return read(
				generator,
				generator.getBiomeSource().possibleBiomes(),
				seed,
				minY,
				seaLevel,
				new TreeGrower.World(generator, minY, height, level, level),
				level.dimension().identifier().toString());
	}

	/** The reader itself: the level is only who is asking. */
	public static World read(
			ChunkGenerator         generator,
			Iterable<Holder<Biome>> biomes,
			long                   seed,
			int                    minY,
			int                    seaLevel,
			TreeGrower.World       world,
			String                 dimension)
	{
		List<Holder<Biome>> all = new ArrayList<>();

		for (var biome : biomes)
			all.add(biome);

		List<FeatureSorter.StepFeatureData> perStep;

		try
		{
			Field field = null;

			// The generator's private per-step feature list, found by name.
			for (var candidate : ChunkGenerator.class.getDeclaredFields())
			{
				// The field is matched by both its type and part of its name. If nothing matches,
				// the method returns null.
				if (Supplier.class.isAssignableFrom(candidate.getType()) && candidate.getName().contains("featuresPerStep"))
				{
					field = candidate;
					break;
				}
			}

			if (field == null)
				return null;

			field.setAccessible(true);
			// Calling get() on the supplier may build the per-step list if it has not been built
			// yet.
			var read = ((Supplier<?>) field.get(generator)).get();

			@SuppressWarnings("unchecked")
			var steps = (List<FeatureSorter.StepFeatureData>) read;
			perStep = steps;
		}
		catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable)
		{
			return null;
		}

		List<Placed> placed = new ArrayList<>();

		for (var biome : all)
		{
			var features = biome.value().getGenerationSettings().features();

			// Steps a biome lists beyond the generator's step count are ignored.
			for (int step = 0; step < features.size() && step < perStep.size(); step++)
			{
				for (var feature : features.get(step))
				{
					var shape = stamped(feature.value());

					// Features are deduplicated by identity across biomes, so the first biome that
					// lists a feature fixes its step.
					if (shape != null && !known(placed, feature.value()))
					{
						// The index within the step comes from the generator's own mapping, which
						// is the value the feature seed uses.
						int index = perStep.get(step).indexMapping().applyAsInt(feature.value());
						placed.add(new Placed(shape, feature.value(), step, index));
					}
				}
			}
		}

		if (placed.isEmpty())
			return null;

		SeedRenderer.LOGGER.info(
				"Seed Renderer places {} of {}'s features where the world puts them rather than scattering them",
				placed.size(), dimension);

		for (var candidate : placed)
			SeedRenderer.LOGGER.info(
					"   {} is step {}, index {} of {} in that step",
					candidate.species(), candidate.step(), candidate.index(), perStep.get(candidate.step()).features().size());

		return new World(seed, minY, seaLevel, placed, world);
	}

	/** Whether this feature is already listed. */
	private static boolean known(List<Placed> placed, PlacedFeature feature)
	{
		for (var present : placed)
		{
			if (present.feature() == feature)
				return true;
		}

		return false;
	}

	private static TreeShape stamped(PlacedFeature placed)
	{
		// Icebergs whose main block is blue ice are told apart from plain ones. Other feature
		// types are not drawn here.
		if (placed.feature().value() instanceof IcebergFeature ice)
			return ice.state().is(Blocks.BLUE_ICE) ? TreeSpecies.BLUE_ICEBERG : TreeSpecies.ICEBERG;

		return null;
	}
}
