/*
 * Clamps the detail level given to addRenderDataPointToBuilder at ExtendedLod.MESH_DETAIL_LEVEL,
 * so every coarser section is meshed at that level.
 */
package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;

import mobius.seedrenderer.dh.ExtendedLod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Builds the mesh of any detail level coarser than 9 as if it were level 9.
 */
@Mixin(value = ColumnRenderBufferBuilder.class, remap = false)
public class ExtendedLodMeshMixin {

    /**
     * argsOnly with ordinal 0 selects the first byte parameter, the detail level.
     */
    @ModifyVariable(method = "addRenderDataPointToBuilder", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static byte seedrenderer$shrinkCoarseGeometry(byte detailLevel) {
        // Levels at or below the limit pass unchanged; only higher ones are lowered to it.
        return detailLevel > ExtendedLod.MESH_DETAIL_LEVEL ? ExtendedLod.MESH_DETAIL_LEVEL : detailLevel;
    }
}
