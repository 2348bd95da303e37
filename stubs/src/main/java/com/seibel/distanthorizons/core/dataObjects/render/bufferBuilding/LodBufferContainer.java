// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.objects.IVertexBufferWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/** A section's uploaded vertex buffers. */
public class LodBufferContainer {
    public final long pos;
    public final DhBlockPos minCornerBlockPos;
    public IVertexBufferWrapper[] vboOpaqueWrappers;
    public IVertexBufferWrapper[] vboTransparentWrappers;

    public LodBufferContainer(long pos) {
        this.pos = pos;
        int width = DhSectionPos.getDetailLevelWidthInBlocks(DhSectionPos.getDetailLevel(pos));
        this.minCornerBlockPos = new DhBlockPos(DhSectionPos.getX(pos) * width, 0, DhSectionPos.getZ(pos) * width);
    }

    /**
     * In this stub the level argument is ignored and the future is already complete when returned,
     * because each buffer is wrapped at once on the calling thread; DH builds and uploads these
     * buffers asynchronously.
     */
    public static CompletableFuture<LodBufferContainer> tryMakeAndUploadBuffersAsync(long pos, IClientLevelWrapper level,
            ArrayList<ByteBuffer> opaqueBuffers, ArrayList<ByteBuffer> transparentBuffers) {
        LodBufferContainer container = new LodBufferContainer(pos);
        container.vboOpaqueWrappers = upload(opaqueBuffers);
        container.vboTransparentWrappers = upload(transparentBuffers);
        return CompletableFuture.completedFuture(container);
    }

    private static IVertexBufferWrapper[] upload(ArrayList<ByteBuffer> buffers) {
        IVertexBufferWrapper[] uploaded = new IVertexBufferWrapper[buffers.size()];
        for (int i = 0; i < uploaded.length; i++) uploaded[i] = new GLVertexBuffer(buffers.get(i));
        return uploaded;
    }
}
