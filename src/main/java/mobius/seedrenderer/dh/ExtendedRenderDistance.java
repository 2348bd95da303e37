package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiHorizontalQuality;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.config.SeedGenConfig;

/**
 * While a hosted SeedGen world is loaded, Distant Horizons' render distance is held to the configured
 * extended distance, and put back when it ends or the world unloads.
 */
public final class ExtendedRenderDistance extends DhApiWorldUnloadEvent {
	/**
	 * True while the distance in DH's API value is one this class set.
	 */
	private static boolean applied;

	private static boolean hostingSeedGenWorld;

	/** Past this many chunks, a horizontal quality above Medium is noted as slow to fill. */
	public static final int STEEP_FALLOFF_CHUNKS = 65536;

	public static void register() {
		DhApiEventRegister.on(DhApiWorldUnloadEvent.class, new ExtendedRenderDistance());
	}

	/**
	 * These synchronized static methods lock the class object, the same lock onWorldUnload takes.
	 */
	public static synchronized void onHostedLevelLoad(final boolean seedGenActive) {
		hostingSeedGenWorld = seedGenActive;
		follow();
	}

	public static synchronized void onSettingChanged() {
		// Setting changes are ignored while no SeedGen world is hosted.
		if (hostingSeedGenWorld) follow();
	}

	private static void follow() {
		// Zero when not hosting, which clears the distance and puts the detail levels back to DH's
		// own.
		final int chunks = hostingSeedGenWorld ? SeedGenConfig.get().extendedDistance() : 0;
		// Always, so the detail levels follow the distance either way.
		ExtendedLod.refresh(chunks);
		if (chunks > 0) {
			apply(chunks);
		} else {
			clear();
		}
	}

	/** A warning if the chosen distance is past the steep falloff with a quality above Medium, otherwise null. */
	public static String steepFalloffNote() {
		// Null at or below 65536 chunks, or when the quality is Medium or lower.
		if (SeedGenConfig.get().extendedDistance() <= STEEP_FALLOFF_CHUNKS || !qualityIsSteep()) return null;
		return "Extended distance is set past " + STEEP_FALLOFF_CHUNKS + " chunks with Distant Horizons'"
				+ " horizontal quality above Medium. Distant terrain will take considerably longer to fill; Medium is"
				+ " recommended at this range.";
	}

	/** Read live on each call. */
	public static boolean qualityIsSteep() {
		try {
			final IDhApiConfigValue<EDhApiHorizontalQuality> setting = quality();
			// Any failure reading it counts as not steep.
			final EDhApiHorizontalQuality theirs = setting == null ? null : setting.getTrueValue();
			// A higher ordinal is a higher quality.
			return theirs != null && theirs.ordinal() > EDhApiHorizontalQuality.MEDIUM.ordinal();
		} catch (final RuntimeException | LinkageError unreadable) {
			return false;
		}
	}

	private static void apply(final int chunks) {
		final IDhApiConfigValue<Integer> setting = setting();
		// DH's configs are null until DH is up. Then nothing is done, and applied is left as it
		// was.
		if (setting == null) return;
		// Left alone when it already holds what is wanted.
		final Integer current = setting.getApiValue();
		// Skipped only when this class already set the wanted value. The null check comes before
		// current is unboxed.
		if (applied && current != null && current == chunks) return;
		// When setValue refuses, applied is left unchanged.
		if (setting.setValue(chunks)) {
			applied = true;
			SeedRenderer.LOGGER.info("Seed Renderer: Distant Horizons render distance set to {} chunks"
					+ " (experimental; its own setting is {})", chunks, setting.getTrueValue());
		} else {
			SeedRenderer.LOGGER.warn("Seed Renderer: this Distant Horizons does not let its render"
					+ " distance be set through its API, so extended distance stays off");
		}
	}

	private static void clear() {
		final IDhApiConfigValue<Integer> setting = setting();
		if (setting == null) return;
		// Even when this mod did not set it this session, a distance past 4096 chunks is taken out.
		if (!applied) {
			final Integer override = setting.getApiValue();
			final Integer effective = setting.getValue();
			final Integer dhOwn = setting.getTrueValue();
			final boolean ourOverrideLeft = override != null && override > SeedGenConfig.DH_MAX_RENDER_DISTANCE;
			final boolean dhOwnTooBig = dhOwn != null && dhOwn > SeedGenConfig.DH_MAX_RENDER_DISTANCE;
			// Nothing is cleared when neither value is past the limit.
			if (!ourOverrideLeft && !dhOwnTooBig) return;
			SeedRenderer.LOGGER.warn("Seed Renderer: Distant Horizons is set to render {} chunks while this"
					+ " mod's extra detail levels are off (api={}, its own={}). Its tree would hold billions of"
					+ " sections at 256 blocks per column; taking the distance out.", effective, override, dhOwn);
			// DH's own setting is held down to 4096 chunks rather than cleared.
			if (dhOwnTooBig) {
				// Clearing would hand the distance back to DH's own oversized setting. So the API
				// value is set to the limit and the method returns before clearValue.
				if (setting.setValue(SeedGenConfig.DH_MAX_RENDER_DISTANCE)) {
					SeedRenderer.LOGGER.warn("Seed Renderer: held Distant Horizons' own render distance of"
							+ " {} chunks down to its documented maximum of {}",
							dhOwn, SeedGenConfig.DH_MAX_RENDER_DISTANCE);
				}
				// Left false, so a later apply overwrites this value and a later clear checks
				// again.
				applied = false;
				return;
			}
		}
		// Drops the API value, so DH uses its own setting again.
		setting.clearValue();
		applied = false;
		SeedRenderer.LOGGER.info("Seed Renderer: Distant Horizons render distance is back to its own setting");
	}

	private static IDhApiConfigValue<Integer> setting() {
		return DhApi.Delayed.configs == null ? null : DhApi.Delayed.configs.graphics().chunkRenderDistance();
	}

	private static IDhApiConfigValue<EDhApiHorizontalQuality> quality() {
		return DhApi.Delayed.configs == null ? null : DhApi.Delayed.configs.graphics().horizontalQuality();
	}

	@Override
	public void onWorldUnload(final DhApiEventParam<EventParam> event) {
		// The same lock as the static synchronized methods, so an unload cannot interleave with a
		// load or a setting change.
		synchronized (ExtendedRenderDistance.class) {
			hostingSeedGenWorld = false;
			clear();
		}
	}
}
