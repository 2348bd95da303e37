package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Retains the adjacency data DH fetches for a position, one side at a time, along with the rest
 * of what the data source carried, so it can be handed back without another fetch.
 *
 * Positions DH found no data for are remembered too.
 *
 * Bounded by retained bytes rather than by column count, and evicted least recently used first.
 */
public final class AdjacencyCache {

    private static final int BUDGET_MB = 64;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, computed in long.
     */
    private static final long BUDGET_BYTES = BUDGET_MB * 1024L * 1024L;

    /** Rough fixed cost of a row and its map entry, on top of its arrays. */
    private static final int ENTRY_OVERHEAD_BYTES = 160;

    /** What was last recorded for a position. */
    private static final class Row {
        /**
         * These three arrays, and the scalars below, are shared by all four sides. Each remember
         * of any side overwrites them with that call's data.
         */
        private byte[] generationStep;
        private byte[] worldCompressionMode;
        private byte[] mapping;
        /** Each side is kept separately: requests come in one direction at a time. */
        private final byte[][] adjacent = new byte[4][];

        private int checksum;
        private byte formatVersion;
        private byte compressionMode;

        private boolean applyToParent;
        private boolean applyToChildren;

        private long lastModifiedUnixTime;
        private long createdUnixTime;

        /** DH found no data here at all. */
        private boolean absent;

        /**
         * Must be taken over the same fields before and after a change, so that retainedBytes
         * moves by exactly the row's difference. An absent row costs only the fixed 160 bytes.
         */
        private int byteSize() {
            int bytes = ENTRY_OVERHEAD_BYTES;
            bytes += length(generationStep) + length(worldCompressionMode) + length(mapping);
            for (byte[] edge : adjacent) {
                bytes += length(edge);
            }
            return bytes;
        }

        private static int length(byte[] array) {
            return array == null ? 0 : array.length;
        }
    }

    // Access-ordered, so iteration runs from the least recently used row. Guarded by its own monitor,
    // which also covers retainedBytes.
    private static final Map<Long, Row> ROWS = new LinkedHashMap<>(4096, 0.75f, true);
    /**
     * Changed only while ROWS is locked, alongside the map it sizes.
     */
    private static long retainedBytes;

    /**
     * Atomic, because clear resets them outside the lock and the getters read them without it.
     */
    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();
    private static final AtomicLong EVICTIONS = new AtomicLong();

    private AdjacencyCache() {
    }

    /** Whether this position was recorded as holding no data at all. */
    public static boolean isKnownAbsent(long pos) {
        synchronized (ROWS) {
            // In an access-ordered map, get reorders entries, so even this lookup needs the lock.
            Row row = ROWS.get(pos);
            if (row == null || !row.absent) {
                return false;
            }
            // A position that is not known absent is not counted as a miss here.
            HITS.incrementAndGet();
            return true;
        }
    }

    /** Rebuilds a DTO carrying only what an adjacency hit contributes. {@code null} on a miss. */
    public static FullDataSourceV2DTO take(long pos, EDhDirection direction) {
        int side = direction.compassIndex;
        // Sides outside the four compass slots return null without counting a miss.
        if (side < 0 || side >= 4) {
            return null;
        }

        byte[] edge;
        byte[] generationStep;
        byte[] worldCompressionMode;
        byte[] mapping;
        int checksum;
        byte formatVersion;
        byte compressionMode;
        boolean applyToParent;
        boolean applyToChildren;
        long lastModifiedUnixTime;
        long createdUnixTime;

        // Only references are taken under the lock. Row arrays are replaced, never written into,
        // so these stay as they were after it is released.
        synchronized (ROWS) {
            Row row = ROWS.get(pos);
            if (row == null || row.absent || row.adjacent[side] == null) {
                MISSES.incrementAndGet();
                return null;
            }
            edge = row.adjacent[side];
            generationStep = row.generationStep;
            worldCompressionMode = row.worldCompressionMode;
            mapping = row.mapping;
            checksum = row.checksum;
            formatVersion = row.formatVersion;
            compressionMode = row.compressionMode;
            applyToParent = row.applyToParent;
            applyToChildren = row.applyToChildren;
            lastModifiedUnixTime = row.lastModifiedUnixTime;
            createdUnixTime = row.createdUnixTime;
        }

        // Only the requested side's data goes into the DTO; the other sides a row may hold are
        // left out.
        FullDataSourceV2DTO dto = FullDataSourceV2DTO.CreateEmptyDataSourceForDecoding();
        dto.pos = pos;
        fill(dto.compressedDataByteArray, edge);
        fill(dto.compressedColumnGenStepByteArray, generationStep);
        fill(dto.compressedWorldCompressionModeByteArray, worldCompressionMode);
        fill(dto.compressedMappingByteArray, mapping);
        dto.dataChecksum = checksum;
        dto.dataFormatVersion = formatVersion;
        dto.compressionModeValue = compressionMode;
        dto.applyToParent = applyToParent;
        dto.applyToChildren = applyToChildren;
        dto.lastModifiedUnixDateTime = lastModifiedUnixTime;
        dto.createdUnixDateTime = createdUnixTime;

        HITS.incrementAndGet();
        return dto;
    }

    /** Records one side's worth of adjacency, and the rest of what DH knew about the position. */
    public static void remember(long pos, EDhDirection direction, FullDataSourceV2DTO dto) {
        int side = direction.compassIndex;
        if (side < 0 || side >= 4) {
            return;
        }

        // Copied, so the row never shares the DTO's buffers.
        byte[] edge = dto == null ? null : copyOf(dto.compressedDataByteArray);
        byte[] generationStep = dto == null ? null : copyOf(dto.compressedColumnGenStepByteArray);
        byte[] worldCompressionMode = dto == null ? null : copyOf(dto.compressedWorldCompressionModeByteArray);
        byte[] mapping = dto == null ? null : copyOf(dto.compressedMappingByteArray);

        synchronized (ROWS) {
            Row row = ROWS.get(pos);
            if (row == null) {
                row = new Row();
                ROWS.put(pos, row);
            } else {
                // The old size is removed before the row changes and the new size is added after,
                // so the total stays consistent.
                retainedBytes -= row.byteSize();
            }

            if (dto == null) {
                // No data at this position: everything kept for it, every side included, is dropped.
                row.absent = true;
                Arrays.fill(row.adjacent, null);
                row.generationStep = null;
                row.worldCompressionMode = null;
                row.mapping = null;
            } else {
                // A row that was absent becomes live again here. Other sides recorded earlier keep
                // their data, but now sit beside metadata from this DTO.
                row.absent = false;
                row.adjacent[side] = edge;
                row.generationStep = generationStep;
                row.worldCompressionMode = worldCompressionMode;
                row.mapping = mapping;
                row.checksum = dto.dataChecksum;
                row.formatVersion = dto.dataFormatVersion;
                row.compressionMode = dto.compressionModeValue;
                // A null flag is stored as false.
                row.applyToParent = Boolean.TRUE.equals(dto.applyToParent);
                row.applyToChildren = Boolean.TRUE.equals(dto.applyToChildren);
                row.lastModifiedUnixTime = dto.lastModifiedUnixDateTime;
                row.createdUnixTime = dto.createdUnixDateTime;
            }

            retainedBytes += row.byteSize();
            // The row just touched is the most recently used, so it is evicted only if it alone
            // exceeds the budget.
            trim();
        }
    }

    /**
     * Dropping on purpose is not counted as an eviction.
     */
    public static void invalidate(long pos) {
        synchronized (ROWS) {
            Row removed = ROWS.remove(pos);
            if (removed != null) {
                retainedBytes -= removed.byteSize();
            }
        }
    }

    public static void clear() {
        synchronized (ROWS) {
            ROWS.clear();
            retainedBytes = 0;
        }
        // Reset after the lock is released, so a lookup running concurrently may land in the fresh
        // counts.
        HITS.set(0);
        MISSES.set(0);
        EVICTIONS.set(0);
    }

    /** Called with ROWS held. Evicts in LRU order until the budget is met. */
    private static void trim() {
        if (retainedBytes <= BUDGET_BYTES) {
            return;
        }
        // Walking the entry set does not change the access order, and removal goes through the
        // iterator so the walk stays valid.
        Iterator<Map.Entry<Long, Row>> oldest = ROWS.entrySet().iterator();
        while (retainedBytes > BUDGET_BYTES && oldest.hasNext()) {
            retainedBytes -= oldest.next().getValue().byteSize();
            oldest.remove();
            EVICTIONS.incrementAndGet();
        }
    }

    private static byte[] copyOf(ByteArrayList list) {
        // The backing array can be longer than the list, so only size() bytes are copied.
        return list == null ? null : Arrays.copyOf(list.elements(), list.size());
    }

    /** Replaces the list's contents; a null or empty array leaves it empty. */
    private static void fill(ByteArrayList list, byte[] bytes) {
        list.clear();
        if (bytes == null || bytes.length == 0) {
            return;
        }
        list.addElements(0, bytes);
    }

    /** Requests answered from this cache. */
    public static long hits() {
        return HITS.get();
    }

    /** Requests this cache could not answer. */
    public static long misses() {
        return MISSES.get();
    }

    /** Entries pushed out by the memory budget rather than dropped on purpose. */
    public static long evictions() {
        return EVICTIONS.get();
    }

    /** Estimated bytes currently held, in whole megabytes. */
    public static long retainedMegabytes() {
        synchronized (ROWS) {
            // Truncated, so 1.9 MB of rows reports 1.
            return retainedBytes / (1024 * 1024);
        }
    }

    /** Positions currently held. */
    public static int size() {
        synchronized (ROWS) {
            return ROWS.size();
        }
    }
}
