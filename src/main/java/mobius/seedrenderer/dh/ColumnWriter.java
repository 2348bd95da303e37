package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds one column of DH terrain from spans, merging adjacent spans that carry the same id and light,
 * and writes it into a section in one call.
 */
public final class ColumnWriter {

    /** The generation step a section claims unless told otherwise. */
    private static final EDhApiWorldGenerationStep STEP = EDhApiWorldGenerationStep.LIGHT;

    /** The compression mode handed to DH with every column. */
    private static final EDhApiWorldCompressionMode COMPRESSION =
        EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS;

    /** Counts of spans merged into a neighbour and spans written as new entries. */
    private static final AtomicLong MERGED = new AtomicLong();
    private static final AtomicLong WRITTEN = new AtomicLong();

    /** What share of the emitted spans was absorbed into a neighbour instead of being recorded. */
    public static String summary() {
        long merged = MERGED.get();
        long total = merged + WRITTEN.get();
        return String.format("spans: %.0f%% of %d merged away",
            100.0 * merged / Math.max(1, total), total);
    }

    /**
     * Spans in the order they were added, bottom-up as the callers add them. flush reverses them.
     */
    private final LongArrayList spans = new LongArrayList(16);
    private final byte blockLight;
    private final byte skyLight;
    private final int ceiling;

    /**
     * The current section's id map. Ids from it mean nothing in another section.
     */
    private FullDataPointIdMap mapping;
    /** The generation step the current section claims. */
    private EDhApiWorldGenerationStep sectionStep = STEP;

    /**
     * Block and biome wrapper identity -> DH id, valid for one section.
     *
     * <p>Keyed by biome as well as block, since the same block can appear with different biomes. Plain
     * arrays scanned linearly rather than a map: a section holds few enough wrappers that scanning them
     * is cheap.
     */
    private IDhApiBlockStateWrapper[] cachedBlocks = new IDhApiBlockStateWrapper[32];
    private IDhApiBiomeWrapper[] cachedBiomes = new IDhApiBiomeWrapper[32];
    private int[] cachedIds = new int[32];
    private int cachedCount;

    /**
     * @param worldHeight the highest Y a span may reach
     */
    public ColumnWriter(int blockLight, int skyLight, int worldHeight) {
        this.blockLight = (byte) blockLight;
        this.skyLight = (byte) skyLight;
        this.ceiling = worldHeight;
    }

    public void beginSection(FullDataSourceV2 dataSource) {
        beginSection(dataSource, STEP);
    }

    /** @param step the generation step this section's columns will claim */
    public void beginSection(FullDataSourceV2 dataSource, EDhApiWorldGenerationStep step) {
        this.mapping = dataSource.mapping;
        // The cached ids belong to the previous section's mapping, so the cache must be emptied
        // with every new section.
        this.cachedCount = 0;
        this.spans.clear();
        this.sectionStep = step;
    }

    /**
     * Add a span with the writer's default block and sky light.
     *
     * @param bottomY lowest Y included
     * @param topY exclusive
     */
    public void add(int bottomY, int topY, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {
        // Also uses the writer's default block light.
        add(bottomY, topY, block, biome, skyLight);
    }

    /** @param spanSkyLight the sky light this span should carry */
    public void add(int bottomY, int topY, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome, int spanSkyLight) {
        add(bottomY, topY, block, biome, blockLight, spanSkyLight);
    }

    /**
     * Add a span, clamped to the ceiling, merging it into the previous span when it continues it with
     * the same id and light.
     *
     * @param spanBlockLight the block light this span should carry
     * @param spanSkyLight the sky light this span should carry
     */
    public void add(int bottomY, int topY, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome,
                    int spanBlockLight, int spanSkyLight) {
        // The span is clamped first, so a span wholly above the ceiling, empty or inverted is
        // dropped here without taking an id.
        if (topY > ceiling) topY = ceiling;
        if (topY <= bottomY) return;

        try {
            int id = idFor(block, biome);
            if (!spans.isEmpty()) {
                long previous = spans.getLong(spans.size() - 1);
                // A span merges only when id and both lights match and the previous span ends
                // exactly at bottomY. A gap or an overlap starts a new entry. For example, stone
                // [60,64) followed by stone [64,70) becomes one entry with bottom 60 and height
                // 10.
                if (FullDataPointUtil.getId(previous) == id
                    && FullDataPointUtil.getBlockLight(previous) == spanBlockLight
                    && FullDataPointUtil.getSkyLight(previous) == spanSkyLight
                    && FullDataPointUtil.getBottomY(previous) + FullDataPointUtil.getHeight(previous) == bottomY) {
                    // The encode arguments are, in order, id, height, bottom Y, block light and
                    // sky light.
                    spans.set(spans.size() - 1, FullDataPointUtil.encode(id,
                        topY - FullDataPointUtil.getBottomY(previous),
                        FullDataPointUtil.getBottomY(previous),
                        (byte) spanBlockLight, (byte) spanSkyLight));
                    MERGED.incrementAndGet();
                    // Keeps the diagnostic log matching the merged entry.
                    noteMerge(topY);
                    return;
                }
            }
            WRITTEN.incrementAndGet();
            note(bottomY, topY, block);
            spans.add(FullDataPointUtil.encode(id, topY - bottomY, bottomY,
                (byte) spanBlockLight, (byte) spanSkyLight));
        } catch (DataCorruptedException malformed) {
            // Needs ids, heights or light values outside their ranges; swallowing it would silently leave
            // a hole in the terrain.
            throw new IllegalStateException("Seed Renderer built an unencodable span [" + bottomY + ", " + topY + ")",
                malformed);
        }
    }

    private final List<String> spanLog = new ArrayList<>();
    /**
     * Static, so switching recording on affects every writer. Each writer still keeps its own log.
     */
    private static volatile boolean recording;

    /** Record what each column carried, for diagnostics. */
    public static void record(boolean on) {
        recording = on;
    }

    private void note(int bottomY, int topY, IDhApiBlockStateWrapper block) {
        // Log entries use the form "bottom..top=block", where top is exclusive. The readers below
        // parse this form.
        if (recording) spanLog.add(bottomY + ".." + topY + "=" + block);
    }

    /** Widen the most recent span's end in the log, so a recorded column matches what was handed to DH. */
    private void noteMerge(int topY) {
        if (!recording || spanLog.isEmpty()) return;
        int last = spanLog.size() - 1;
        String previous = spanLog.get(last);
        int mark = previous.indexOf("..");
        int end = previous.indexOf('=');
        // An entry that does not have the expected shape is left unchanged.
        if (mark <= 0 || end <= mark) return;
        spanLog.set(last, previous.substring(0, mark + 2) + topY + previous.substring(end));
    }

    public String describe() {
        return String.join(" ", spanLog);
    }

    /** The block of the recorded span, other than air or water, that reaches highest; empty if none. */
    public String highestSolidBlock() {
        String found = "";
        int best = Integer.MIN_VALUE;
        for (String span : spanLog) {
            String kind = span.toLowerCase(Locale.ROOT);
            // Air and water are recognised only from the text of the block's string form.
            if (kind.endsWith("air") || kind.contains("water")) continue;
            int mark = span.indexOf("..");
            int end = span.indexOf('=');
            if (mark <= 0 || end <= mark) continue;
            int top = Integer.parseInt(span.substring(mark + 2, end));
            if (top > best) {
                best = top;
                found = span.substring(end + 1);
            }
        }
        return found;
    }

    /** The first recorded rock or soil span starting above {@code groundTop}; empty if none. */
    public String rockAbove(int groundTop) {
        for (String span : spanLog) {
            String kind = span.toLowerCase(Locale.ROOT);
            boolean rock = kind.contains("stone") || kind.contains("andesite") || kind.contains("diorite")
                || kind.contains("granite") || kind.contains("deepslate") || kind.contains("cobble")
                || kind.contains("tuff") || kind.contains("basalt") || kind.contains("gravel")
                || kind.contains("dirt") || kind.contains("sand") || kind.contains("terracotta");
            if (!rock) continue;
            int mark = span.indexOf("..");
            // Compares the span's bottom, and it must be strictly above groundTop.
            if (mark > 0 && Integer.parseInt(span.substring(0, mark)) > groundTop) return span;
        }
        return "";
    }

    /** The top of the highest recorded span that is neither air nor water. */
    public int highestSolid() {
        int best = Integer.MIN_VALUE;
        for (String span : spanLog) {
            String kind = span.toLowerCase(Locale.ROOT);
            if (kind.endsWith("air") || kind.contains("water")) continue;
            int mark = span.indexOf("..");
            int end = span.indexOf('=');
            if (mark <= 0 || end <= mark) continue;
            best = Math.max(best, Integer.parseInt(span.substring(mark + 2, end)));
        }
        // Returns Integer.MIN_VALUE when no span qualifies.
        return best;
    }

    /** Write the accumulated column into the section at {@code relX,relZ}, top span first. */
    public void flush(FullDataSourceV2 dataSource, int relX, int relZ) {
        // The log is cleared on every flush, so the describe and highest/rock queries only see the
        // column that is still being built.
        spanLog.clear();

        int count = spans.size();
        LongArrayList column = new LongArrayList(count);
        // Reversed because DH receives the column top span first.
        for (int i = count - 1; i >= 0; i--) {
            column.add(spans.getLong(i));
        }
        dataSource.setSingleColumn(column, relX, relZ, sectionStep, COMPRESSION);
        // Only the spans are cleared. The id cache stays valid until the next beginSection.
        spans.clear();
    }

    private int idFor(IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {
        for (int i = 0; i < cachedCount; i++) {
            // Wrappers are compared by identity, not equals.
            if (cachedBlocks[i] == block && cachedBiomes[i] == biome) return cachedIds[i];
        }
        // The casts assume every API wrapper passed in is also the matching core wrapper.
        int id = mapping.addIfNotPresentAndGetId((IBiomeWrapper) biome, (IBlockStateWrapper) block);
        if (cachedCount == cachedBlocks.length) grow();
        cachedBlocks[cachedCount] = block;
        cachedBiomes[cachedCount] = biome;
        cachedIds[cachedCount] = id;
        cachedCount++;
        return id;
    }

    private void grow() {
        // The capacity doubles, for example from 32 to 64. All three arrays grow together and keep
        // the same indices.
        int newSize = cachedBlocks.length * 2;
        IDhApiBlockStateWrapper[] newBlocks = new IDhApiBlockStateWrapper[newSize];
        IDhApiBiomeWrapper[] newBiomes = new IDhApiBiomeWrapper[newSize];
        int[] newIds = new int[newSize];
        System.arraycopy(cachedBlocks, 0, newBlocks, 0, cachedCount);
        System.arraycopy(cachedBiomes, 0, newBiomes, 0, cachedCount);
        System.arraycopy(cachedIds, 0, newIds, 0, cachedCount);
        cachedBlocks = newBlocks;
        cachedBiomes = newBiomes;
        cachedIds = newIds;
    }
}
