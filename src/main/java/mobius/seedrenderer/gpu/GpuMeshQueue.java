package mobius.seedrenderer.gpu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

/**
 * Runs the side-quad cull on the GPU and hands the finished quad arrays back by section position.
 *
 * <p>Sections are queued with {@link #queue}; {@link #drain()} first collects every slot that has
 * finished, then dispatches pending requests into the free slots. A finished answer waits in
 * {@link #READY} until {@link #takeReady} or {@link #claim} takes it.
 */
public final class GpuMeshQueue {
    /** On when {@code -Dseedrenderer.gpuRender} is set to anything but "false", as the mixin plugin reads the switch. */
    public static final boolean ENABLED =
        !"false".equalsIgnoreCase(System.getProperty("seedrenderer.gpuRender", "false").trim());

    /** Async cull slots; each holds one dispatched section until it is collected. */
    private static final int IN_FLIGHT_SLOTS = 16;

    /** Most sections queued or in flight at once, besides the ready ones; further requests are dropped. */
    private static final int MAX_PENDING = 256;

    /** Past this many answers nobody has taken, the ready and queued sets are cleared. */
    private static final int MAX_CACHED = 4096;

    /**
     * The arrays are held by reference until the request is dispatched, so callers must not change
     * them after queueing.
     */
    private record Request(long pos, long[] data, int slices, int detailLevel, long[] neighbours,
                           int[] neighbourBase, int[] neighbourSlices) {}

    /** FIFO of requests not yet dispatched. */
    private static final ConcurrentLinkedQueue<Request> PENDING = new ConcurrentLinkedQueue<>();

    /** Answers the GPU has finished and nobody has taken yet, by section position. */
    private static final Map<Long, int[]> READY = new ConcurrentHashMap<>();

    /** Requested but not yet taken, so a section is asked for once. */
    private static final Map<Long, Boolean> QUEUED = new ConcurrentHashMap<>();

    /** Set while the CPU side faces of the section being meshed on this thread are to be skipped. */
    private static final ThreadLocal<Boolean> SKIP_CPU_SIDES = ThreadLocal.withInitial(() -> false);

    /**
     * Per-thread flag. Pair it with endSkippingCpuSides on the same thread, or later sections
     * meshed on that thread keep skipping their sides.
     */
    public static void beginSkippingCpuSides() {
        SKIP_CPU_SIDES.set(true);
    }

    public static void endSkippingCpuSides() {
        SKIP_CPU_SIDES.set(false);
    }

    public static boolean skippingCpuSides() {
        return SKIP_CPU_SIDES.get().booleanValue();
    }

    /** The quad array {@link #claim} took on this thread, until {@link #claimed} hands it over. */
    private static final ThreadLocal<int[]> CLAIMED = new ThreadLocal<>();

    /** Take the finished answer for a position and hold it for {@link #claimed}; false if there is none. */
    public static boolean claim(long pos) {
        // Also null while canQueue is false, so claim then returns false and counts nothing.
        int[] quads = takeReady(pos);
        if (quads == null) {
            return false;
        }
        // One slot per thread: a second claim before claimed() replaces the first array.
        CLAIMED.set(quads);
        SERVED.incrementAndGet();
        return true;
    }

    /** The answer claimed on this thread, or null; clears it. */
    public static int[] claimed() {
        int[] quads = CLAIMED.get();
        // Removed so a later claimed() on this thread returns null rather than the same array
        // again.
        CLAIMED.remove();
        return quads;
    }

    /** Sections whose side quads were claimed from the GPU. */
    private static final AtomicLong SERVED = new AtomicLong();

    /** Sections queued for the GPU. */
    private static final AtomicLong QUEUED_COUNT = new AtomicLong();

    /** Sections sent to the GPU. */
    private static final AtomicLong DISPATCHED = new AtomicLong();

    /** Longs of section and neighbour data uploaded. */
    private static final AtomicLong UPLOADED_LONGS = new AtomicLong();

    private static SectionCuller culler;

    /** The slots, each with its own input buffer. Allocated once the culler is; null before. */
    private static AsyncCullBatch[] slots;
    /**
     * Set only by drain and never cleared, so once the culler fails to build the queue stays off
     * for the rest of the run.
     */
    private static boolean unavailable;

    public static long served() { return SERVED.get(); }
    public static long queuedCount() { return QUEUED_COUNT.get(); }

    /** Sections dispatched so far. */
    public static long dispatched() { return DISPATCHED.get(); }

    /** Mebibytes of input uploaded so far. */
    public static double uploadedMebibytes() { return UPLOADED_LONGS.get() * 8.0 / (1024.0 * 1024.0); }

    private GpuMeshQueue() {}

    /**
     * Is the GPU queue usable? {@link #takeReady} and {@link #queue} do nothing when it is not.
     */
    public static boolean canQueue() {
        return ENABLED && !unavailable && SeedGenGpu.meshingAvailable();
    }

    /**
     * Take the GPU's finished answer for a position, or null. Taking it also clears the position from
     * the queued set, so it can be requested again.
     */
    public static int[] takeReady(long pos) {
        if (!canQueue()) return null;
        int[] answer = READY.remove(pos);
        // Cleared only when an answer was taken; a position still pending or in flight stays
        // queued, so it is not asked for twice.
        if (answer != null) QUEUED.remove(pos);
        return answer;
    }

    /**
     * Queue a section for the GPU cull. Does nothing if the queue is unusable, full, or already holds
     * the section.
     */
    public static void queue(long pos, long[] data, int slices, int detailLevel,
                             long[] neighbours, int[] neighbourBase, int[] neighbourSlices) {
        if (!canQueue()) return;
        // QUEUED also holds answers ready but untaken; subtracting READY leaves those pending or
        // in flight.
        if (QUEUED.size() - READY.size() >= MAX_PENDING) return;
        // putIfAbsent rather than containsKey-then-put, so concurrent callers cannot queue a section twice.
        if (QUEUED.putIfAbsent(pos, Boolean.TRUE) != null) return;
        // A request dropped above leaves neither PENDING nor QUEUED changed, so a later call may
        // queue it again.
        PENDING.add(new Request(pos, data, slices, detailLevel, neighbours, neighbourBase, neighbourSlices));
        QUEUED_COUNT.incrementAndGet();
    }

    /** Whether a section is queued, in flight, or ready and not yet taken. */
    public static boolean alreadyWaiting(long pos) {
        return QUEUED.containsKey(pos);
    }

    /**
     * Collect finished slots, then dispatch pending requests into the free ones.
     */
    public static void drain() {
        if (!ENABLED || unavailable) return;

        if (culler == null) {
            culler = SectionCuller.create();
            if (culler == null) {
                // Clearing both sets makes alreadyWaiting false for every section, and canQueue
                // now turns queue and takeReady into no-ops.
                unavailable = true;
                PENDING.clear();
                QUEUED.clear();
                SeedRenderer.LOGGER.warn("SeedGen GPU: culling shader unavailable; keeping DH's faces");
                return;
            }
            slots = new AsyncCullBatch[IN_FLIGHT_SLOTS];
            for (int i = 0; i < slots.length; ++i) slots[i] = new AsyncCullBatch();
            SeedRenderer.LOGGER.info("SeedGen GPU: culling shader compiled, replacing side faces");
        }

        // Collect whatever has finished first, so those slots are free for this call's dispatches.
        for (AsyncCullBatch slot : slots) {
            if (!slot.isBusy()) continue;
            long key = slot.pos();
            int[] quads = slot.tryCollect();
            if (quads != null) {
                READY.put(key, quads);
            } else if (!slot.isBusy()) {
                QUEUED.remove(key); // finished without an answer; the section may be queued again
            }
        }
        // Too many answers nobody took; drop them all rather than let the map grow.
        if (READY.size() > MAX_CACHED) {
            // PENDING and the slots are left alone, so their answers can still land in READY after
            // QUEUED has forgotten those positions.
            READY.clear();
            QUEUED.clear();
        }

        // Dispatch a pending request into every free slot.
        for (AsyncCullBatch slot : slots) {
            if (slot.isBusy()) continue;
            Request request = PENDING.poll();
            // Return rather than continue: with PENDING empty, the remaining free slots have
            // nothing to take.
            if (request == null) return; // nothing pending
            try {
                culler.dispatchInto(slot, request.pos, request.data, request.slices, request.detailLevel,
                    request.neighbours, request.neighbourBase, request.neighbourSlices);
                DISPATCHED.incrementAndGet();
                // Counted only after a dispatch that did not throw.
                UPLOADED_LONGS.addAndGet(request.data.length + request.neighbours.length);
            } catch (Throwable throwable) {
                // Forgotten so the section can be queued again later.
                QUEUED.remove(request.pos);
                SeedRenderer.LOGGER.warn("SeedGen GPU: dispatch failed; keeping DH's faces", throwable);
            }
        }
    }
}
