/*
 * Raises two constants inside LodQuadTree so the tree can reach ExtendedLod.maxDetailLevel(): the
 * 8 in updateDetailLevelVariables and the 14 in calcDetailLevelFromDistance.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Lets the LOD quad tree calculate with the detail levels the extended engine uses.
 */
@Mixin(value = LodQuadTree.class, remap = false)
public class ExtendedLodTreeMixin {

    /**
     * Math.max keeps the original constant as a floor: a maximum of 12 gives 12, and 5 leaves 8.
     */
    @ModifyConstant(method = "updateDetailLevelVariables", constant = @Constant(intValue = 8))
    private int seedrenderer$coarsestRoot(int dhLimit) {
        return Math.max(dhLimit, ExtendedLod.maxDetailLevel());
    }

    /**
     * The descriptor (DB)B picks the overload taking a double and a byte, and every literal 14 in
     * it is raised the same way.
     */
    @ModifyConstant(method = "calcDetailLevelFromDistance(DB)B", constant = @Constant(intValue = 14))
    private int seedrenderer$detailCeiling(int dhCeiling) {
        return Math.max(dhCeiling, ExtendedLod.maxDetailLevel());
    }
}
