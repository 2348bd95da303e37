/*
 * Gives direct read access to the injector's private map from level wrapper to generator override
 * injector.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** exposes the injector's table of world generators per level wrapper */
@Mixin(value = WorldGeneratorInjector.class, remap = false)
public interface WorldGeneratorInjectorAccessor
{
	/**
	 * The generated getter returns the field's own reference, so changes made through it act on
	 * the injector's table.
	 */
	@Accessor("worldGeneratorByLevelWrapper")
	HashMap<IDhApiLevelWrapper, OverrideInjector> seedgen$generatorsByLevel();
}
