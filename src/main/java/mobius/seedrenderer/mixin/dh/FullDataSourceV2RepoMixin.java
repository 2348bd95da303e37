package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import mobius.seedrenderer.dh.AdjacencyCache;
import mobius.seedrenderer.dh.CompleteSectionCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the repo's neighbour reads and generation-step reads from memory when they were read before.
 */
@Mixin(value = FullDataSourceV2Repo.class, remap = false)
public abstract class FullDataSourceV2RepoMixin
{
	/** a position known to hold nothing answers null, a remembered side answers its DTO, without a query */
	@Inject(method = "getAdjByPosAndDirection", at = @At("HEAD"), cancellable = true, remap = false)
	private void seedgen$cachedAdjacency(long pos, EDhDirection direction, CallbackInfoReturnable<FullDataSourceV2DTO> callback)
	{
		// Checked before the side cache, so a position known to be empty never reaches the
		// database.
		if (AdjacencyCache.isKnownAbsent(pos))
		{
			callback.setReturnValue(null);
			return;
		}
		// A null here means nothing was remembered, and DH runs its own query.
		FullDataSourceV2DTO cached = AdjacencyCache.take(pos, direction);
		if (cached != null)
		{
			callback.setReturnValue(cached);
		}
	}


	/**
	 * Runs only when DH's query actually ran. An answer set at HEAD returns before this point, so
	 * cached answers are not remembered again.
	 */
	@Inject(method = "getAdjByPosAndDirection", at = @At("RETURN"), remap = false)
	private void seedgen$rememberAdjacency(long pos, EDhDirection direction, CallbackInfoReturnable<FullDataSourceV2DTO> callback)
	{
		// Every result is passed on, null results included.
		AdjacencyCache.remember(pos, direction, callback.getReturnValue());
	}


	/** a section whose every column is lit gets its steps without a query */
	@Inject(method = "getColumnGenerationStepsForPos", at = @At("HEAD"), cancellable = true, remap = false)
	private void seedgen$completeSteps(long pos, ByteArrayList into, CallbackInfo callback)
	{
		// When this reports true, into already holds the steps and DH's query is skipped.
		if (CompleteSectionCache.fillIfComplete(pos, into))
		{
			callback.cancel();
		}
	}


	@Inject(method = "getColumnGenerationStepsForPos", at = @At("RETURN"), remap = false)
	private void seedgen$recordSteps(long pos, ByteArrayList into, CallbackInfo callback)
	{
		// Runs only after a real query, so this cache is fed from the database and never from its
		// own answers.
		CompleteSectionCache.recordIfComplete(pos, into);
	}
}
