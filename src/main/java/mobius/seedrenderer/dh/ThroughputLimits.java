package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

import mobius.seedrenderer.config.SeedGenConfig;

/**
 * Throughput settings for seedrenderer's generation and rendering, read once at
 * class load from system properties, falling back to the configured preset.
 */
public final class ThroughputLimits {

	/** The configured throughput preset. */
	private static final SeedGenConfig.Throughput PRESET = SeedGenConfig.get().throughput;

	/** Multiplier for the generation queue caps. */
	public static final int QUEUE_SCALE = readPositive("seedrenderer.queueScale", PRESET.queueScale);

	/** Multiplies the generation in-flight window. */
	public static final int IN_FLIGHT_SCALE = readPositive("seedrenderer.inFlightScale", PRESET.inFlightScale);

	/** Multiplier for the render budget. */
	public static final int RENDER_BUDGET_SCALE = readPositive("seedrenderer.renderBudgetScale", PRESET.renderBudgetScale);

	/** Delay before a dirty chunk is saved (ms). */
	public static final int SAVE_DELAY_MS = readPositive("seedrenderer.saveDelayMs", 10000);

	/** Pending-generation queue length at which generation yields to rendering. */
	public static final int RENDER_YIELD_QUEUE = readPositive("seedrenderer.renderYieldQueue", Integer.MAX_VALUE);

	/** Thread priority of the generation render executor. */
	public static final int RENDER_PRIORITY = readPositive("seedrenderer.renderPriority", PRESET.renderPriority);

	/** Finest detail level above block level; the maxDetail property is one higher. */
	public static final int MAX_DETAIL_ABOVE_BLOCK = readPositive("seedrenderer.maxDetail", 1) - 1;

	/** Explicitly set propagate delay, or null when the property is absent. */
	private static final Integer PROPAGATE_DELAY_MS_SET = Integer.getInteger("seedrenderer.propagateDelayMs");

	/** DH multi-threading thread-count setting, looked up lazily. */
	private static volatile IDhApiConfigValue<Integer> threadCountSetting;

	/** Delay between propagation steps (ms): the set property, at least 1, or 1000 by default. */
	public static int propagateDelayMs() {
		// Below 1 gives 1. A malformed value leaves the field null, which gives the 1000 default.
		return PROPAGATE_DELAY_MS_SET != null
			? Math.max(1, PROPAGATE_DELAY_MS_SET)
			: 1000;
	}

	/** Live DH multi-threading settings: "dhThreads=N dhRunTimeRatio=R", R is "?" when unavailable. */
	public static String distantHorizonsThreads() {
		return "dhThreads=" + distantHorizonsThreadCount()
			+ " dhRunTimeRatio=" + (DhApi.Delayed.configs == null
				? "?" : DhApi.Delayed.configs.multiThreading().threadRuntimeRatio().getValue());
	}

	/** DH's multi-threading thread count, 1 when unavailable or unset. */
	public static int distantHorizonsThreadCount() {
		// Cached once the DH config is available. Before that each call retries the lookup and
		// reports 1.
		IDhApiConfigValue<Integer> setting = threadCountSetting;
		if (setting == null) {
			if (DhApi.Delayed.configs == null) {
				return 1;
			}
			setting = DhApi.Delayed.configs.multiThreading().threadCount();
			threadCountSetting = setting;
		}
		// A value of 0 or less reports 1.
		final Integer threads = setting.getValue();
		return threads == null ? 1 : Math.max(1, threads);
	}

	/** One-line tuning summary, starting with the DH thread settings. */
	public static String summary() {
		return distantHorizonsThreads()
			+ " | throughput=" + PRESET
			// Reported as the property value, one above MAX_DETAIL_ABOVE_BLOCK.
			+ " maxDetail=" + (MAX_DETAIL_ABOVE_BLOCK + 1)
			+ " queueScale=" + QUEUE_SCALE
			+ " propagateDelayMs=" + propagateDelayMs()
			+ " inFlightScale=" + IN_FLIGHT_SCALE
			+ " renderBudgetScale=" + RENDER_BUDGET_SCALE
			+ " renderPriority=" + RENDER_PRIORITY
			+ " renderYieldQueue=" + RENDER_YIELD_QUEUE
			+ " saveDelayMs=" + SAVE_DELAY_MS;
	}

	private ThroughputLimits() {
	}

	/**
	 * Example: "0" or "-5" gives 1; a missing, non-numeric or int-overflowing value gives the
	 * fallback.
	 */
	private static int readPositive(final String property, final int fallback) {
		try {
			return Math.max(1, Integer.parseInt(System.getProperty(property, Integer.toString(fallback))));
		} catch (final NumberFormatException malformed) {
			// The fallback is returned without clamping to 1.
			return fallback;
		}
	}
}
