// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class LodRenderSection {
    public final long pos;
    public volatile boolean needsReload = true;
    private final FullDataSourceProviderV2 fullDataSourceProvider;
    private final IClientLevelWrapper clientLevelWrapper;
    private final LodQuadTree quadTree;

    public LodRenderSection(long pos, LodQuadTree quadTree, IClientLevelWrapper clientLevelWrapper,
            FullDataSourceProviderV2 fullDataSourceProvider) {
        this.pos = pos;
        this.quadTree = quadTree;
        this.clientLevelWrapper = clientLevelWrapper;
        this.fullDataSourceProvider = fullDataSourceProvider;
    }

    /** The section itself when direction is null, else its neighbour on that side. */
    public ColumnRenderSource getRenderSourceForPos(long pos, EDhDirection direction) {
        FullDataSourceV2 data = direction == null ? fullDataSourceProvider.get(pos) : fullDataSourceProvider.getAdjForDirection(pos, direction);
        if (data == null) return null;
        try {
            return FullDataToRenderDataTransformer.transformFullDataToRenderSource(data, clientLevelWrapper);
        } finally {
            data.close();
        }
    }

    /** Fetches the section's render data and its neighbours', meshes it (build, merge, serialize) and uploads the mesh. */
    public CompletableFuture<LodBufferContainer> getAndBuildRenderData() {
        needsReload = false;
        ColumnRenderSource source = getRenderSourceForPos(pos, null);
        if (source == null) return CompletableFuture.completedFuture(null);
        ColumnRenderSource[] adjacent = new ColumnRenderSource[4];
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) adjacent[side.compassIndex] = getRenderSourceForPos(pos, side);
        return uploadToGpuAsync(ColumnRenderBufferBuilder.makeBuffers(source, adjacent));
    }

    public CompletableFuture<LodBufferContainer> uploadToGpuAsync(ArrayList<ByteBuffer> opaqueBuffers) {
        return LodBufferContainer.tryMakeAndUploadBuffersAsync(pos, clientLevelWrapper, opaqueBuffers, new ArrayList<>());
    }
}
