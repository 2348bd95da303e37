// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.render;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/** A section's columns ready to mesh, of data detail dataDetail. */
public class ColumnRenderSource {
    public final long pos;
    public final byte dataDetail;
    public final LongArrayList[] columns;

    public ColumnRenderSource(long pos, byte dataDetail, LongArrayList[] columns) {
        this.pos = pos;
        this.dataDetail = dataDetail;
        this.columns = columns;
    }
}
