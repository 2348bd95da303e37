// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.util.objects.quadTree.QuadTree: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.util.objects.quadTree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Nodes by section position under a root wide enough for the diameter. */
public class QuadTree<T> {
    public final byte treeRootDetailLevel;
    private final int diameterInBlocks;
    protected final Map<Long, T> nodes = new ConcurrentHashMap<>();

    public QuadTree(int diameterInBlocks) {
        this.diameterInBlocks = diameterInBlocks;
        byte level = 0;
        while ((1L << level) < diameterInBlocks) level++;
        this.treeRootDetailLevel = level;
    }

    public int diameterInBlocks() {
        return diameterInBlocks;
    }

    public T getValue(long pos) {
        return nodes.get(pos);
    }

    public void setValue(long pos, T value) {
        nodes.put(pos, value);
    }
}
