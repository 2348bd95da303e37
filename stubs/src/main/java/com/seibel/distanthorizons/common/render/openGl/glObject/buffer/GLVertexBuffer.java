// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl.glObject.buffer;

import com.seibel.distanthorizons.core.wrapperInterfaces.render.objects.IVertexBufferWrapper;

import java.nio.ByteBuffer;

public class GLVertexBuffer extends GLBuffer implements IVertexBufferWrapper {
    public final ByteBuffer data;

    public GLVertexBuffer(ByteBuffer data) {
        this.data = data;
    }
}
