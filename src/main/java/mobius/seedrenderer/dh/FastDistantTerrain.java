package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import java.util.List;

import mobius.seedrenderer.config.SeedGenConfig;

/**
 * Whether distant blocks are drawn as coarse, smooth sections rather than 1:1
 * to their columns, and whether Distant Horizons will refine them as the player
 * approaches.
 */
public final class FastDistantTerrain
{
	/** The default coarsest detail level for smooth sections. */
	public static final byte LARGEST_DETAIL_LEVEL = 12;

	/**
	 * When this class is present, Distant Horizons refines distant terrain as
	 * the player approaches.
	 */
	private static final String GENERATOR_PLAN_CLASS =
			"com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan";

	/**
	 * Null until the first call to dhRefinesApproachedTerrain(). Concurrent first calls may each
	 * run detect(), and each stores the same answer.
	 */
	private static volatile Boolean dhRefines;

	private FastDistantTerrain() {}

	/** The coarsest detail level, as extended by {@link ExtendedLod}. */
	public static byte largestDetailLevel()
	{
		return ExtendedLod.largestDetailLevel(LARGEST_DETAIL_LEVEL);
	}

	// -------------------------------------------------------------- The choice

	/** The choices this Distant Horizons can honour. */
	public static List<SeedGenConfig.DistantTerrain> availableChoices()
	{
		return dhRefinesApproachedTerrain()
				? List.of(
						SeedGenConfig.DistantTerrain.AUTO,
						SeedGenConfig.DistantTerrain.SMOOTH,
						SeedGenConfig.DistantTerrain.FULL)
				: List.of(
						SeedGenConfig.DistantTerrain.AUTO,
						SeedGenConfig.DistantTerrain.FULL);
	}

	/** The player's choice, or {@code AUTO} when it is unset or not available. */
	public static SeedGenConfig.DistantTerrain choice()
	{
		var chosen = SeedGenConfig.get().distantTerrain;
		// A saved choice this Distant Horizons cannot honour falls back to AUTO. For example,
		// SMOOTH on a build that does not refine gives AUTO.
		return chosen != null && availableChoices().contains(chosen)
				? chosen
				: SeedGenConfig.DistantTerrain.AUTO;
	}

	public static boolean enabled()
	{
		return enabled(choice());
	}

	public static boolean enabled(SeedGenConfig.DistantTerrain choice)
	{
		return switch (choice)
		{
			case SMOOTH -> true;
			case FULL -> false;
			// AUTO goes smooth only when both hold: approached terrain gets refined, and the
			// generator plan accepts a rough surface.
			case AUTO -> dhRefinesApproachedTerrain() && planAcceptsRoughSurface();
		};
	}

	// ------------------------------------------------------------- Detection

	/** Detected once and cached. */
	public static boolean dhRefinesApproachedTerrain()
	{
		var result = dhRefines;

		if (result == null)
		{
			result = detect();
			dhRefines = result;
		}

		return result;
	}

	private static boolean detect()
	{
		var loader = FastDistantTerrain.class.getClassLoader();

		// With the plan class present, refinement is taken as given and nothing further is
		// checked.
		if (hasClass(GENERATOR_PLAN_CLASS, loader))
			return true;

		// Without the plan class, refinement is only possible when the rough generator exists. It
		// is then confirmed by the exact method signature below.
		if (!hasClass("com.seibel.distanthorizons.core.wrapperInterfaces.worldGeneration.IRoughGenerator", loader))
			return false;

		// Present but without the expected method: fail closed.
		try
		{
			Class.forName(
					"com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2",
					false, loader).getMethod(
							"getPositionsToRetrieve", long.class, byte.class, EDhApiWorldGenerationStep.class);

			return true;
		}
		catch (ReflectiveOperationException | LinkageError absent)
		{
			return false;
		}
	}

	/** Never initializes the class. */
	private static boolean hasClass(String name, ClassLoader loader)
	{
		try
		{
			// initialize is false, so probing never runs the static initializers of Distant
			// Horizons classes.
			Class.forName(name, false, loader);

			return true;
		}
		catch (ClassNotFoundException | LinkageError absent)
		{
			return false;
		}
	}

	static boolean planAcceptsRoughSurface()
	{
		return GeneratorPlan.effective("surfaceGenEnabled", true);
	}

	// -------------------------------------------------------------- The fill

	/**
	 * {@code SURFACE} for coarse detail levels when the generator plan allows
	 * it, {@code LIGHT} otherwise.
	 */
	public static EDhApiWorldGenerationStep stepFor(byte detailLevel)
	{
		// Level 0 is one block per column, so it always gets LIGHT. Only coarser levels may use
		// SURFACE.
		return detailLevel > 0 && planAcceptsRoughSurface()
				? EDhApiWorldGenerationStep.SURFACE
				: EDhApiWorldGenerationStep.LIGHT;
	}

	/**
	 * One line, for the log: what was decided and why, including which way it
	 * was decided.
	 */
	public static String summary()
	{
		var chosen = SeedGenConfig.get().distantTerrain;
		var choice = choice();

		// The coarsest level drawn, never below the default ceiling.
		byte coarsest = (byte) Math.max(LARGEST_DETAIL_LEVEL, ExtendedLod.maxDetailLevel());
		var mode = !enabled()
				? "full detail"
				: "smooth, coarse sections up to detail level " + coarsest;

		// The branches follow the same order as choice() and enabled(). A non-AUTO setting that
		// came back as AUTO means it was unavailable.
		var why = choice != SeedGenConfig.DistantTerrain.AUTO
				? "set by the player"
				: chosen != null && chosen != SeedGenConfig.DistantTerrain.AUTO
				? "automatic: " + chosen + " needs a newer Distant Horizons"
				: !dhRefinesApproachedTerrain()
				? "automatic: this Distant Horizons does not refine distant terrain as the player approaches"
				: !planAcceptsRoughSurface()
				? "automatic: Distant Horizons' generator plan asks for full detail everywhere"
				: "automatic: this Distant Horizons refines distant terrain as the player approaches";

		return mode + " (" + why + ")";
	}
}
