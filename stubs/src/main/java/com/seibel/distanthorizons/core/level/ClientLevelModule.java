// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.level.ClientLevelModule: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;
import com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A client level's LODs: its sections in a SQLite file, the quad tree sized by the render distance (rebuilt when it changes), the terrain pass. */
public class ClientLevelModule implements AutoCloseable {
    public final IClientLevelWrapper clientLevelWrapper;
    public final GeneratedFullDataSourceProvider dataProvider;
    public volatile LodQuadTree quadTree;
    private final GlDhTerrainShaderProgram terrainProgram = new GlDhTerrainShaderProgram();
    private final Runnable followRenderDistance = this::buildQuadTree;

    public ClientLevelModule(IClientLevelWrapper clientLevelWrapper, Path databaseFile) {
        this.clientLevelWrapper = clientLevelWrapper;
        this.dataProvider = new GeneratedFullDataSourceProvider(new FullDataSourceV2Repo(databaseFile.toString()));
        buildQuadTree();
        DhApiConfig.INSTANCE.chunkRenderDistance.listeners.add(followRenderDistance);
    }

    /** As wide as twice the render distance; one detail level coarser per doubling of the distance past 256 blocks. */
    private void buildQuadTree() {
        quadTree = new LodQuadTree(DhApiConfig.INSTANCE.chunkRenderDistance.getValue() * 32, 256, 2);
    }

    /** One frame: the quad tree's tick, then the terrain pass over these sections: each fetches its render data, is meshed and uploaded, then all are drawn. */
    public List<LodBufferContainer> render(long... positions) {
        LodQuadTree tree = quadTree;
        tree.tick();
        List<LodBufferContainer> drawn = new ArrayList<>();
        for (long pos : positions) {
            LodRenderSection section = tree.getValue(pos);
            if (section == null) tree.setValue(pos, section = new LodRenderSection(pos, tree, clientLevelWrapper, dataProvider));
            LodBufferContainer container = section.getAndBuildRenderData().join();
            if (container != null) drawn.add(container);
        }
        terrainProgram.render(drawn);
        return drawn;
    }

    @Override
    public void close() throws Exception {
        DhApiConfig.INSTANCE.chunkRenderDistance.listeners.remove(followRenderDistance);
        dataProvider.close();
    }
}
