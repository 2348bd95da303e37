/*
 * After each updateDetailLevelVariables call, logs the quad tree's diameter, root detail, rendered
 * detail range, the ExtendedLod ceiling and the drop-off settings. The log is written only when a
 * packed fingerprint of the levels and the diameter differs from the last one stored in
 * ExtendedLod.lastProbedTreeState.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.util.objects.quadTree.QuadTree;

import java.util.Locale;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs the LOD quad tree's size and detail levels whenever they change.
 */
@Mixin(value = LodQuadTree.class, remap = false)
public abstract class ExtendedLodProbeMixin {

    /**
     * The shadowed fields are read at RETURN, after the update has set them.
     */
    @Shadow
    private byte maxLeafRenderDetailLevel;
    @Shadow
    private byte minRootRenderDetailLevel;
    @Shadow
    private double detailDropOffDistanceUnit;
    @Shadow
    private double detailDropOffLogBase;

    @Inject(method = "updateDetailLevelVariables", at = @At("RETURN"))
    private void seedrenderer$reportDetailLevels(CallbackInfo callback) {
        // The cast through Object lets the mixin reach treeRootDetailLevel and diameterInBlocks on
        // the target viewed as a QuadTree.
        @SuppressWarnings("unchecked")
        QuadTree<?> tree = (QuadTree<?>) (Object) this;

        // Only a change in the result is logged.
        long state = ((long) minRootRenderDetailLevel << 40) ^ ((long) maxLeafRenderDetailLevel << 32)
                ^ ((long) tree.treeRootDetailLevel << 48) ^ tree.diameterInBlocks();
        // Each level is shifted into its own high byte and XORed with the diameter. For example,
        // root 10, minRoot 6, maxLeaf 0 and diameter 4096 give (10<<48)^(6<<40)^(0<<32)^4096. A
        // change only in the drop-off values leaves the fingerprint the same, so it is not logged.
        if (state == ExtendedLod.lastProbedTreeState)
            return;
        // The fingerprint is a single static on ExtendedLod, so it is shared by every LodQuadTree
        // instance.
        ExtendedLod.lastProbedTreeState = state;

        // Math.exp turns the stored log base back into a base, printed to three places with
        // Locale.ROOT so the decimal point does not depend on the user's locale.
        SeedRenderer.LOGGER.info("[extlod] tree diameter {} blocks, root section detail {}, rendered data detail {}..{} | ceiling offered {} | drop-off unit {} base {}",
                tree.diameterInBlocks(), tree.treeRootDetailLevel,
                maxLeafRenderDetailLevel, minRootRenderDetailLevel,
                ExtendedLod.maxDetailLevel(),
                detailDropOffDistanceUnit, String.format(Locale.ROOT, "%.3f", Math.exp(detailDropOffLogBase)));
    }
}
