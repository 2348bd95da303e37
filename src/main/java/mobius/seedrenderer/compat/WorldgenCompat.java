package mobius.seedrenderer.compat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.LodNoiseContext;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/// What SeedGen needs to know about the generator it is reading.
public final class WorldgenCompat {
	/// Why SeedGen stands down in each dimension.
	private static final Map<ResourceKey<Level>, String> STAND_DOWN = new ConcurrentHashMap<>();

	/// Biome source classes, by name, whose mods make their terrain themselves, and the mod's name.
	private static final Map<String, String> OWN_TERRAIN = Map.of(
			"com.github.xandergos.terraindiffusionmc.world.TerrainDiffusionBiomeSource", "Terrain Diffusion");

	/// Classes, by name, whose presence means a mod that folds or repeats space, and the mod's name.
	private static final Map<String, String> FOLDS_SPACE = Map.of(
			"com.toroidalworld.core.WrapDomain", "Toroidal World");

	private WorldgenCompat() {
	}

	/// The name of what makes this dimension's terrain when it is not plain noise, or null.
	public static String foreignTerrain(ChunkGenerator generator) {
		// Checked before the generator type, so a noise-based generator with such a biome source
		// still counts as foreign terrain.
		String byBiomeSource = OWN_TERRAIN.get(generator.getBiomeSource().getClass().getName());
		if (byBiomeSource != null) {
			return byBiomeSource;
		}
		if (generator instanceof NoiseBasedChunkGenerator) {
			return null;
		}
		return generator.getClass().getSimpleName();
	}

	/// For a subclass of `NoiseBasedChunkGenerator`, whether its terrain differs from the noise it
	/// publishes: compares it with a plain generator built from the same settings. Null when it agrees.
	public static String overriddenTerrain(ChunkGenerator generator, LevelHeightAccessor height, RandomState randomState) {
		// A plain NoiseBasedChunkGenerator is accepted without sampling. Only subclasses are
		// compared.
		if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)
				|| generator.getClass() == NoiseBasedChunkGenerator.class) {
			return null;
		}
		try {
			NoiseBasedChunkGenerator rebuilt =
					new NoiseBasedChunkGenerator(noiseGenerator.getBiomeSource(), noiseGenerator.generatorSettings());
			int agreed = 0;
			int asked = 0;
			// 12 columns are sampled, 4 near and 8 far. NEAR, FAR and TOLERANCE are static, so
			// they are set up before any call even though they are declared below.
			for (int[][] places : new int[][][]{NEAR, FAR}) {
				for (int[] at : places) {
					asked++;
					int theirs = generator.getBaseHeight(at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
					int inTheRouter = rebuilt.getBaseHeight(at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
					if (Math.abs(theirs - inTheRouter) <= TOLERANCE) {
						agreed++;
					}
				}
			}
			// One mismatch is tolerated: 11 of 12 agreeing is enough.
			if (agreed >= asked - 1) {
				SeedRenderer.LOGGER.info("SeedGen: {} is a generator of its own, and its terrain is in the noise it publishes ({} of {} test columns). Reading it.",
						generator.getClass().getSimpleName(), agreed, asked);
				return null;
			}
			return generator.getClass().getSimpleName() + " makes this dimension's terrain in its own code, not in the noise it publishes: "
					+ agreed + " of " + asked + " test columns match that noise.";
		} catch (RuntimeException | LinkageError unanswerable) {
			// A generator that throws is reported as overriding, not accepted.
			return generator.getClass().getSimpleName() + " could not be compared with the noise it publishes: " + unanswerable;
		}
	}

	/// The installed mod that folds or repeats space, or null.
	public static String spaceFolder() {
		for (Map.Entry<String, String> folder : FOLDS_SPACE.entrySet()) {
			try {
				// initialize is false, so only the presence of the class is tested and none of its
				// static code runs.
				Class.forName(folder.getKey(), false, WorldgenCompat.class.getClassLoader());
				return folder.getValue();
			} catch (ClassNotFoundException | LinkageError absent) {
				// not installed
			}
		}
		return null;
	}

	public static String describeGenerator(ChunkGenerator generator) {
		StringBuilder out = new StringBuilder(generator.getClass().getSimpleName())
				.append(" / ").append(generator.getBiomeSource().getClass().getSimpleName())
				.append(", ").append(generator.getBiomeSource().possibleBiomes().size()).append(" biomes");
		if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
			NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
			NoiseSettings noise = settings.noiseSettings();
			// The upper bound is exclusive. Example: minY -64 and height 384 print "y -64..320".
			out.append(", y ").append(noise.minY()).append("..").append(noise.minY() + noise.height())
					.append(", sea level ").append(settings.seaLevel())
					.append(", cell ").append(LodNoiseContext.describeCell(settings));
		}
		return out.toString();
	}

	/// Whether any density function is registered under the namespace.
	public static boolean worldgenNamespaceLoaded(RegistryAccess access, String namespace) {
		return access.lookupOrThrow(Registries.DENSITY_FUNCTION)
				.listElementIds()
				.anyMatch(key -> namespace.equals(key.identifier().getNamespace()));
	}

	/// Test columns near the origin and far out.
	private static final int[][] NEAR = {{112, -208}, {-864, 1360}, {1712, 1904}, {-1968, -1136}};
	private static final int[][] FAR = {
			{262144, 131072}, {-393216, 262144}, {1048576, -524288}, {-1572864, -786432},
			{4194304, 2097152}, {-6291456, 3145728}, {12582912, -8388608}, {-25165824, 16777216}
	};

	/// A message when the generator matches our heights near the origin (all but one column) but not
	/// far out (all but at most two columns differ), as in a world that folds or repeats; null otherwise.
	public static String foldedSpace(ChunkGenerator generator, LevelHeightAccessor height, RandomState randomState,
	                                 IntBinaryOperator ours) {
		int agreedNear = 0;
		for (int[] at : NEAR) {
			if (agrees(generator, height, randomState, ours, at[0], at[1])) {
				agreedNear++;
			}
		}
		// At least 3 of the 4 near columns must agree.
		if (agreedNear < NEAR.length - 1) {
			return null;
		}
		int differedFar = 0;
		for (int[] at : FAR) {
			if (!agrees(generator, height, randomState, ours, at[0], at[1])) {
				differedFar++;
			}
		}
		// At least 6 of the 8 far columns must differ.
		if (differedFar < FAR.length - 2) {
			return null;
		}
		return "Off: this world's ground is not where its coordinates say. It matches what SeedGen reads near the middle and "
				+ differedFar + " of " + FAR.length + " places far out do not, which is a world that folds or repeats.";
	}

	/// Largest height difference, in blocks, that still counts as agreeing.
	private static final int TOLERANCE = 24;

	/// Whether the generator's height is within TOLERANCE of ours; a generator that fails to answer
	/// counts as agreeing.
	private static boolean agrees(ChunkGenerator generator, LevelHeightAccessor height, RandomState randomState,
	                              IntBinaryOperator ours, int x, int z) {
		// Because failures count as agreeing, a failing column never blocks the near test and
		// never counts as a far difference.
		try {
			int theirs = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, randomState);
			return Math.abs(theirs - ours.applyAsInt(x, z)) <= TOLERANCE;
		} catch (RuntimeException | LinkageError unanswerable) {
			return true;
		}
	}

	public static void standDown(ResourceKey<Level> dimension, String reason) {
		// put returns the previous reason, so repeating the same reason logs once, while a changed
		// reason logs again. reason must not be null.
		if (reason.equals(STAND_DOWN.put(dimension, reason))) {
			return;
		}
		SeedRenderer.LOGGER.info("SeedGen in {}: {}", dimension.identifier(), reason);
	}

	public static void clearStandDown(ResourceKey<Level> dimension) {
		STAND_DOWN.remove(dimension);
	}

	/// Forgets every reason: the world closed.
	public static void clearStandDown() {
		STAND_DOWN.clear();
	}

	/// The distinct reasons currently recorded.
	public static List<String> standDownReasons() {
		// Returns a copy with duplicates removed. Order follows ConcurrentHashMap iteration, which
		// is not insertion order.
		return new ArrayList<>(new LinkedHashSet<>(STAND_DOWN.values()));
	}
}
