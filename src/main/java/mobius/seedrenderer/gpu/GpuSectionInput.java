package mobius.seedrenderer.gpu;

import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * One of Distant Horizons' render sections as {@link SectionCuller} takes it: its own datapoints, and of each
 * neighbour only the row of columns that faces it.
 *
 * @param neighbourBase  each row's datapoint offset in {@code neighbours}, -1 for an absent side; N, S, W, E
 * @param allSameDetail  whether all four neighbours are there at this section's detail
 */
public record GpuSectionInput(long pos, long[] data, int slices, int detailLevel, long[] neighbours,
                              int[] neighbourBase, int[] neighbourSlices, boolean allSameDetail) {

    /** @param adjacent DH's neighbouring render sources, north, south, west, east; null where it has none */
    public static GpuSectionInput of(ColumnRenderSource source, ColumnRenderSource[] adjacent) {
        // -1 marks an absent side. A side's entry is set only once its row has been appended.
        int[] base = {-1, -1, -1, -1};
        int[] slices = new int[4];
        LongArrayList rows = new LongArrayList();
        boolean same = true;
        for (int d = 0; d < 4; d++) {
            ColumnRenderSource side = adjacent == null ? null : adjacent[d];
            // A null adjacent array, any missing neighbour, or one at another detail clears this,
            // and it stays cleared.
            same &= side != null && side.dataDetail == source.dataDetail;
            if (side == null) continue;
            // The row's start, in datapoints, within the shared neighbours array.
            base[d] = rows.size();
            slices[d] = side.verticalSize;
            // North's last row of z, south's first, west's last row of x, east's first.
            for (int edge = 0; edge < DhDataFormat.WIDTH; edge++) {
                int x = d < 2 ? edge : d == 2 ? 63 : 0;
                int z = d >= 2 ? edge : d == 0 ? 63 : 0;
                // Each column is verticalSize longs starting at (x * WIDTH + z) * verticalSize.
                // For example, with 4 slices and a width of 64, column (63, 5) starts at (63 * 64
                // + 5) * 4 = 16148.
                rows.addElements(rows.size(), side.renderData, (x * DhDataFormat.WIDTH + z) * side.verticalSize, side.verticalSize);
            }
        }
        // The neighbour rows are a new array. The section's own renderData goes in as the same
        // reference.
        return new GpuSectionInput(source.pos, source.renderData, source.verticalSize, source.dataDetail,
            rows.toLongArray(), base, slices, same);
    }
}
