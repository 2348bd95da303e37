// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.objects.quadTree.QuadTree;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The rendered sections. Detail grows with distance: one level per detailDropOffDistanceUnit times the base. */
public class LodQuadTree extends QuadTree<LodRenderSection> {
    private byte maxLeafRenderDetailLevel;
    private byte minRootRenderDetailLevel;
    private double detailDropOffDistanceUnit;
    private double detailDropOffLogBase;
    private final ConcurrentLinkedQueue<Long> sectionsToReload = new ConcurrentLinkedQueue<>();

    public LodQuadTree(int diameterInBlocks, double detailDropOffDistanceUnit, double detailDropOffBase) {
        super(diameterInBlocks);
        this.detailDropOffDistanceUnit = detailDropOffDistanceUnit;
        this.detailDropOffLogBase = Math.log(detailDropOffBase);
        updateDetailLevelVariables();
    }

    /** Data detail levels drawn: from block columns up to the root's, at most 8. */
    public void updateDetailLevelVariables() {
        maxLeafRenderDetailLevel = 0;
        minRootRenderDetailLevel = (byte) Math.min(treeRootDetailLevel - DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL, 8);
    }

    /** The detail level to draw at this distance, no finer than minDetailLevel and no coarser than 14. */
    public byte calcDetailLevelFromDistance(double distance, byte minDetailLevel) {
        int level = (int) (Math.log(Math.max(distance, detailDropOffDistanceUnit) / detailDropOffDistanceUnit) / detailDropOffLogBase);
        return (byte) Math.max(minDetailLevel, Math.min(level, 14));
    }

    public void queuePosToReload(long pos) {
        sectionsToReload.add(pos);
    }

    /** DH's tick, each frame: walks the sections, building again those marked for reload, then releases the queued reloads. */
    public void tick() {
        for (LodRenderSection section : nodes.values()) {
            if (section.needsReload) section.getAndBuildRenderData().join();
        }
        reloadQueuedSections();
    }

    /** Marks each queued section in the tree for reload; the next walk builds it again. */
    public void reloadQueuedSections() {
        Long pos;
        while ((pos = sectionsToReload.poll()) != null) {
            LodRenderSection section = getValue(pos);
            if (section != null) section.needsReload = true;
        }
    }
}
