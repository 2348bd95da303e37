/*
 * Listens for Distant Horizons level loads and decides, per server level, whether to bind a
 * SeedWorldGenerator as that level's world-generator override. register subscribes this listener
 * and the unload cleanup; it also subscribes the chunk-modified listener and extended render
 * distance unless the DH mixins are inert. onLevelLoad runs its checks in a fixed order: ceiling,
 * config, space-folding mods, foreign terrain, overridden terrain, generator creation, then
 * sampled folding. Most failures unbind any generator of ours already held for the level and
 * record a stand-down reason with WorldgenCompat. Only when every check passes is the generator
 * registered, watched by LevelRetention and its settings logged.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dev.LevelRetention;
import mobius.seedrenderer.mixin.dh.DhMixinPlugin;
import mobius.seedrenderer.mixin.dh.WorldGeneratorInjectorAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Registers {@link SeedWorldGenerator}s with Distant Horizons, one per dimension, as levels load.
 */
public final class SeedWorldGenBinding extends DhApiLevelLoadEvent
{
	
	/** Binds this mod to DH's events. */
	public static void register()
	{
		// Subscribed unconditionally, so level loads are seen even when the mixins are inert and
		// standing down is still possible.
		DhApiEventRegister.on(DhApiLevelLoadEvent.class, new SeedWorldGenBinding());
		
		// These listeners are only registered while the DH mixins are active
		if (!DhMixinPlugin.INERT)
		{
			DhApiEventRegister.on(DhApiChunkModifiedEvent.class, new VisitedTerrainListener());
			
			ExtendedRenderDistance.register();
		}
		
		WorldUnloadCleanup.register();
		
		SeedRenderer.LOGGER.info("Seed Renderer bound to Distant Horizons; awaiting level load");
	}
	
	@Override
	public void onLevelLoad(DhApiEventParam<DhApiLevelLoadEvent.EventParam> event)
	{
		final long startedAt = System.nanoTime();
		try
		{
			// Only server levels are handled. Any other wrapped object returns with nothing bound,
			// unbound or recorded.
			if (!(event.value.levelWrapper.getWrappedMcObject() instanceof ServerLevel levelMc))
			{
				return;
			}
			
			// Hosted (non-dedicated) server: tell ExtendedRenderDistance whether seed generation is active
			if (!levelMc.getServer().isDedicatedServer())
			{
				// Reported as active only when the config enables it and the mixins were applied.
				boolean seedGenActive = SeedGenConfig.get().enabled && !DhMixinPlugin.INERT;
				ExtendedRenderDistance.onHostedLevelLoad(seedGenActive);
			}
			
			// No column model exists for a dimension with a ceiling, the Nether excepted
			if (levelMc.dimensionType().hasCeiling() && !levelMc.dimension().equals(Level.NETHER))
			{
				// Unlike the checks below, this return neither unbinds a generator nor records a
				// stand-down reason.
				SeedRenderer.LOGGER.info("Seed Renderer skipping {}: no column model for a dimension with a ceiling", levelMc.dimension().identifier());
				return;
			}
			
			// Turned off, or the DH mixins are inert: drop our generator for this level and say why
			if (!SeedGenConfig.get().enabled || DhMixinPlugin.INERT)
			{
				standDownFromLevel(event.value.levelWrapper);
				// The message differs because a dedicated server needs a restart, while a hosted
				// world picks up the change on its next load.
				WorldgenCompat.standDown(levelMc.dimension(), levelMc.getServer().isDedicatedServer() ? "Off. Turning it on applies after a server restart." : "Off. Turning it on applies to the next world you load.");
				return;
			}
			
			// A mod that folds this world's space
			String spaceFolder = WorldgenCompat.spaceFolder();
			if (spaceFolder != null)
			{
				standDownFromLevel(event.value.levelWrapper);
				WorldgenCompat.standDown(levelMc.dimension(), "Off: " + spaceFolder + " folds this world's space, and remaps Distant Horizons' own storage to match. It feeds DH itself.");
				return;
			}
			
			// Checked before the folding check
			String foreignTerrain = WorldgenCompat.foreignTerrain(levelMc.getChunkSource().getGenerator());
			if (foreignTerrain != null)
			{
				standDownFromLevel(event.value.levelWrapper);
				WorldgenCompat.standDown(levelMc.dimension(), "Off: " + foreignTerrain + " makes this dimension's terrain in its own code, not in the noise this mod can read.");
				return;
			}
			
			String overridden = WorldgenCompat.overriddenTerrain(
					levelMc.getChunkSource().getGenerator(), levelMc, levelMc.getChunkSource().randomState());
			if (overridden != null)
			{
				standDownFromLevel(event.value.levelWrapper);
				WorldgenCompat.standDown(levelMc.dimension(), "Off: " + overridden);
				return;
			}
			
			// Every check so far has passed, so any reason left from an earlier load of this
			// dimension is cleared.
			WorldgenCompat.clearStandDown(levelMc.dimension());
			
			SeedWorldGenerator generator;
			try
			{
				// A thrown exception is treated as a stand-down, but a null return leaves below
				// without unbinding or recording a reason.
				generator = SeedWorldGenerator.createOrNull(event.value.levelWrapper, levelMc);
			}
			catch (RuntimeException unusable)
			{
				SeedRenderer.LOGGER.error("Seed Renderer could not sample {}", levelMc.dimension(), unusable);
				standDownFromLevel(event.value.levelWrapper);
				WorldgenCompat.standDown(levelMc.dimension(), "Off: could not read this world's terrain.");
				return;
			}
			if (generator == null)
			{
				return;
			}
			
			// Stand down if sampling shows the world's space is folded
			String folded = WorldgenCompat.foldedSpace(levelMc.getChunkSource().getGenerator(), levelMc, levelMc.getChunkSource().randomState(), generator::probeSurfaceHeight);
			if (folded != null)
			{
				// The generator will not be bound, so stop it
				generator.close();
				standDownFromLevel(event.value.levelWrapper);
				WorldgenCompat.standDown(levelMc.dimension(), folded);
				return;
			}
			
			// Once registered, a later load of this level finds the generator through the
			// instanceof test in standDownFromLevel.
			DhApi.worldGenOverrides.registerWorldGeneratorOverride(event.value.levelWrapper, generator);
			
			LevelRetention.watch("level " + levelMc.dimension().identifier(), levelMc);
			LevelRetention.watch("generator", generator);
			
			SeedRenderer.LOGGER.info("Seed Renderer settings: {}", SeedGenConfig.get().summary());
			SeedRenderer.LOGGER.info("Seed Renderer limits: {}", ThroughputLimits.summary());
			SeedRenderer.LOGGER.info("Seed Renderer distant terrain: {}", FastDistantTerrain.summary());
			SeedRenderer.LOGGER.info("Seed Renderer world: {}", WorldgenCompat.describeGenerator(levelMc.getChunkSource().getGenerator()));
			// The bind time covers every check plus generator creation, measured from the start of
			// this method.
			SeedRenderer.LOGGER.info("Seed Renderer is now generating LODs for {} (seed {}), bound in {} ms", levelMc.dimension().identifier(), levelMc.getSeed(), (System.nanoTime() - startedAt) / 1_000_000);
			
			if (levelMc.getServer().isDedicatedServer())
			{
				SeedRenderer.LOGGER.info("Seed Renderer: players with Distant Horizons receive these LODs through its server generation (enableDistantGeneration in config/DistantHorizons.toml)");
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable means no failure here, including linkage errors, propagates into
			// DH's level load.
			SeedRenderer.LOGGER.error("Seed Renderer failed to install its world generator", t);
		}
	}
	
	/**
	 * Unbinds the generator DH holds for this level if it is ours. A no-op when DH holds none, or
	 * holds another.
	 */
	private static void standDownFromLevel(IDhApiLevelWrapper levelWrapper)
	{
		try
		{
			// Reads DH's private level-to-injector map through a mixin accessor. If the accessor
			// is not applied, the cast throws and the catch below logs it.
			HashMap<IDhApiLevelWrapper, OverrideInjector> generatorsByLevel = ((WorldGeneratorInjectorAccessor) WorldGeneratorInjector.INSTANCE).seedgen$generatorsByLevel();
			OverrideInjector levelInjector = generatorsByLevel.get(levelWrapper);
			if (levelInjector == null)
			{
				return;
			}
			IDhApiWorldGenerator bound = levelInjector.get(IDhApiWorldGenerator.class);
			// The instanceof test leaves another mod's generator bound, and a null binding also
			// falls through untouched.
			if (bound instanceof SeedWorldGenerator)
			{
				levelInjector.unbind(IDhApiWorldGenerator.class, bound);
				SeedRenderer.LOGGER.info("Seed Renderer unbound its world generator; Distant Horizons will generate this level itself");
			}
		}
		catch (Throwable t)
		{
			// Failing to unbind is no reason to fail the level load.
			SeedRenderer.LOGGER.warn("Seed Renderer could not unbind its world generator", t);
		}
	}
	
}
