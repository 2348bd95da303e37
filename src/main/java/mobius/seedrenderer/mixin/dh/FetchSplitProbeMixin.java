/*
 * Brackets the repository's getAdjByPosAndDirection query with RenderStageProbe begin and end
 * calls under the QUERY stage. Its time can then be told apart from the ADJ and DECODE stages
 * measured around the provider.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import mobius.seedrenderer.dev.RenderStageProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times the database query for adjacent section data.
 */
@Mixin(value = FullDataSourceV2Repo.class, remap = false)
public abstract class FetchSplitProbeMixin {

    @Inject(method = "getAdjByPosAndDirection", at = @At("HEAD"), remap = false)
    private void seedgen$adjQueryStart(CallbackInfoReturnable<Object> callback) {
        RenderStageProbe.begin(RenderStageProbe.Stage.QUERY);
    }

    /**
     * RETURN covers every return point of the method, so each normal exit closes the stage begun
     * at HEAD.
     */
    @Inject(method = "getAdjByPosAndDirection", at = @At("RETURN"), remap = false)
    private void seedgen$adjQueryEnd(CallbackInfoReturnable<Object> callback) {
        RenderStageProbe.end(RenderStageProbe.Stage.QUERY);
    }
}
