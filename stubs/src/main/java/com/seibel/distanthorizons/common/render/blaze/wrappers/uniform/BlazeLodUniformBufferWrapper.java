// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.blaze.wrappers.uniform.BlazeLodUniformBufferWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.blaze.wrappers.uniform;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

/** A section's uniforms; uploading keeps what was written. */
public class BlazeLodUniformBufferWrapper {
    private boolean uploaded;
    private final FloatArrayList pending = new FloatArrayList();
    public float[] uploadedValues;

    /** Writes the section's corner (and w 0) once. */
    public void tryUpload(LodBufferContainer container) {
        if (uploaded) return;
        putVec4f(container.minCornerBlockPos.getX(), container.minCornerBlockPos.getY(), container.minCornerBlockPos.getZ(), 0f);
        finishAndUpload();
        uploaded = true;
    }

    public void putVec4f(float x, float y, float z, float w) {
        pending.addElements(pending.size(), new float[] {x, y, z, w});
    }

    public void finishAndUpload() {
        uploadedValues = pending.toFloatArray();
        pending.clear();
    }
}
