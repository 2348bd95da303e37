package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.sql.dto.IBaseDTO;
import com.seibel.distanthorizons.core.sql.repo.AbstractDhRepo;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import mobius.seedrenderer.dh.AdjacencyCache;
import mobius.seedrenderer.dh.DurableSaveGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the repo's write paths so the adjacency cache drops entries for columns that were saved or deleted.
 */
@Mixin(value = AbstractDhRepo.class, remap = false)
public abstract class RepoWriteInvalidationMixin
{
	/**
	 * The cache is cleared both before and after the write, so an entry cached while the save runs
	 * is also dropped.
	 */
	@Inject(method = "save", at = { @At("HEAD"), @At("RETURN") }, remap = false)
	private void seedgen$invalidateOnSave(IBaseDTO dto, CallbackInfo info)
	{
		if (dto != null && this.seedgen$isFullDataRepo())
		{
			// Keys that are not Long are ignored and leave the cache untouched.
			if (dto.getKey() instanceof Long pos)
			{
				AdjacencyCache.invalidate(pos);
			}
		}
	}


	/** after a save, lets the save guard decide whether to checkpoint the repo's connection */
	@Inject(method = "save", at = @At("RETURN"), remap = false)
	private void seedgen$flushVisitedTerrain(IBaseDTO dto, CallbackInfo info)
	{
		if (this.seedgen$isFullDataRepo())
		{
			// This runs after every save to the full-data repo; the guard alone decides whether a
			// checkpoint happens.
			DurableSaveGuard.maybeCheckpoint(((AbstractDhRepo) (Object) this).getConnection());
		}
	}


	@Inject(method = "deleteWithKey", at = @At("HEAD"), remap = false)
	private void seedgen$invalidateOnDelete(Object key, CallbackInfo info)
	{
		if (this.seedgen$isFullDataRepo() && key instanceof Long pos)
		{
			AdjacencyCache.invalidate(pos);
		}
	}


	@Inject(method = "deleteAll", at = @At("HEAD"), remap = false)
	private void seedgen$invalidateOnDeleteAll(CallbackInfo info)
	{
		if (this.seedgen$isFullDataRepo())
		{
			// Dropping everything matches deleteAll, which has no per-key information.
			AdjacencyCache.clear();
		}
	}


	/** only the full-data repo is handled; other repos share this base class */
	private boolean seedgen$isFullDataRepo()
	{
		// The cast through Object is needed because the mixin class is not a subtype of the repo
		// at compile time.
		return (Object) this instanceof FullDataSourceV2Repo;
	}
}
