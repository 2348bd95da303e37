package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Remembers sections whose every column reached {@linkplain EDhApiWorldGenerationStep#LIGHT LIGHT}, so
 * their generation steps can be given back again with no work at all.
 */
public final class CompleteSectionCache {

    private static final byte COMPLETE = EDhApiWorldGenerationStep.LIGHT.value;

    /** Section position -> number of step entries recorded for that complete section. */
    private static final Long2IntMap COMPLETE_SECTIONS = new Long2IntOpenHashMap();
    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();

    private CompleteSectionCache() {
    }

    /**
     * Fill {@code out} with LIGHT markers if the section was recorded complete.
     *
     * @return whether the section was known to be complete
     */
    public static boolean fillIfComplete(long sectionPos, ByteArrayList out) {
        int supplied;
        synchronized (COMPLETE_SECTIONS) {
            // An absent key reads as 0, the map's default return value, so unknown sections fall
            // into the miss branch.
            supplied = COMPLETE_SECTIONS.get(sectionPos);
        }
        if (supplied <= 0) {
            MISSES.incrementAndGet();
            return false;
        }
        // out is cleared only on a hit. On a miss the caller's list is left untouched.
        out.clear();
        for (int i = 0; i < supplied; i++) {
            out.add(COMPLETE);
        }
        HITS.incrementAndGet();
        return true;
    }

    /**
     * Record a section whose every step reached LIGHT, so its next load is free.
     *
     * <p>An empty or partly-complete section is never recorded.
     */
    public static void recordIfComplete(long sectionPos, ByteArrayList steps) {
        int supplied = steps.size();
        if (supplied == 0) return;
        for (int i = 0; i < supplied; i++) {
            // A step value below LIGHT's prevents recording. Values at or above it count as
            // complete.
            if (steps.getByte(i) < COMPLETE) return;
        }
        synchronized (COMPLETE_SECTIONS) {
            // Only the count is kept, since every entry of a complete section is the same LIGHT
            // value.
            COMPLETE_SECTIONS.put(sectionPos, supplied);
        }
    }

    /** Forget every recorded section and reset the counters. */
    public static void clear() {
        synchronized (COMPLETE_SECTIONS) {
            COMPLETE_SECTIONS.clear();
        }
        // The counters are reset outside the lock. They are atomics and independent of the map.
        HITS.set(0);
        MISSES.set(0);
    }

    public static long hits() {
        return HITS.get();
    }

    public static long misses() {
        return MISSES.get();
    }

    public static int size() {
        synchronized (COMPLETE_SECTIONS) {
            return COMPLETE_SECTIONS.size();
        }
    }
}
