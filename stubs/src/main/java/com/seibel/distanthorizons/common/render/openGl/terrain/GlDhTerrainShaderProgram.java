// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLBuffer;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.objects.IVertexBufferWrapper;

/** No GL here: rendering binds each section's opaque buffers in turn. */
public class GlDhTerrainShaderProgram {
    public void render(Iterable<LodBufferContainer> sections) {
        for (LodBufferContainer section : sections) {
            for (IVertexBufferWrapper buffer : section.vboOpaqueWrappers) ((GLBuffer) buffer).bind();
        }
    }
}
