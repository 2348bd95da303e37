package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

/**
 * Holds a section's reload until the edits asking for it have stopped
 * arriving, or until a maximum hold has passed, so repeated requests for the
 * same section collapse into one reload.
 */
public final class ReloadCoalescer
{
    /** System property: quiet period in milliseconds. */
    private static final Long QUIET_MS_SET = Long.getLong("seedrenderer.reloadQuietMs");

    /** System property: ceiling on how long any edit may sit waiting for quiet. */
    private static final Long MAX_HOLD_MS_SET = Long.getLong("seedrenderer.reloadMaxHoldMs");

    /**
     * RELEASE_AT's monitor guards both maps. Each key is in both maps or in neither.
     */
    private static final Long2LongOpenHashMap RELEASE_AT = new Long2LongOpenHashMap();
    private static final Long2LongOpenHashMap DEADLINE = new Long2LongOpenHashMap();
    private static final AtomicLong REQUESTS = new AtomicLong();
    private static final AtomicLong RELEASED = new AtomicLong();

    private ReloadCoalescer()
    {
    }

    static long quietMs()
    {
        // Negative values clamp to 0. Defaults are a 2.5 s quiet period and an 8 s maximum hold.
        return QUIET_MS_SET != null
                ? Math.max(0, QUIET_MS_SET)
                : 2500L;
    }

    static long maxHoldMs()
    {
        return MAX_HOLD_MS_SET != null
                ? Math.max(0, MAX_HOLD_MS_SET)
                : 8000L;
    }

    /**
     * Record an edit: hold this section's reload, and those of the four
     * sections next to it.
     */
    public static void capture(long pos)
    {
        long now = System.currentTimeMillis();
        synchronized (RELEASE_AT)
        {
            // One edit adds five requests, one for the section and one for each of its four
            // neighbours.
            hold(pos, now);
            for (EDhDirection direction : EDhDirection.CARDINAL_COMPASS)
            {
                hold(DhSectionPos.getAdjacentPos(pos, direction), now);
            }
        }
    }

    private static void hold(long pos, long now)
    {
        REQUESTS.incrementAndGet();
        // Every edit pushes the release back by the quiet period. The deadline is set only on the
        // first hold, so a stream of edits still releases within maxHoldMs of the first.
        RELEASE_AT.put(pos, now + quietMs());
        if (!DEADLINE.containsKey(pos))
        {
            DEADLINE.put(pos, now + maxHoldMs());
        }
    }

    /** Pass on the reloads that have gone quiet or run out of rope. */
    public static void flush(LongConsumer queue)
    {
        LongOpenHashSet due = new LongOpenHashSet();
        long now = System.currentTimeMillis();
        synchronized (RELEASE_AT)
        {
            if (RELEASE_AT.isEmpty())
            {
                return;
            }
            ObjectIterator<Long2LongMap.Entry> iterator = RELEASE_AT.long2LongEntrySet().iterator();
            while (iterator.hasNext())
            {
                Long2LongMap.Entry entry = iterator.next();
                long pos = entry.getLongKey();
                // The deadline is always present here because the two maps are kept in pairs.
                if (now >= entry.getLongValue() || now >= DEADLINE.get(pos))
                {
                    due.add(pos);
                    iterator.remove();
                    DEADLINE.remove(pos);
                }
            }
        }

        // Reloads are handed on outside the lock, so capture is not held up while the consumer
        // runs.
        RELEASED.addAndGet(due.size());
        for (long pos : due)
        {
            queue.accept(pos);
        }
    }

    public static void clear()
    {
        synchronized (RELEASE_AT)
        {
            RELEASE_AT.clear();
            DEADLINE.clear();
        }
        REQUESTS.set(0);
        RELEASED.set(0);
    }

    public static String summary()
    {
        long requested = REQUESTS.get();
        long released = RELEASED.get();
        // 10 requested and 2 issued show 5.0x. The Math.max keeps the ratio defined before
        // anything is issued.
        return String.format(
                "reloads: %d requested -> %d issued (%.1fx collapsed)",
                requested,
                released,
                (double) requested / Math.max(1, released)
        );
    }
}
