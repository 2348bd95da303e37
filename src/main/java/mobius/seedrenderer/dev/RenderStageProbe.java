package mobius.seedrenderer.dev;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.AdjacencyCache;
import mobius.seedrenderer.dh.ReloadCoalescer;
import mobius.seedrenderer.gpu.GpuMeshQueue;

/**
 * Times the stages a section goes through while being rendered and periodically logs where the time
 * went, how often sections are rebuilt, quad counts, adjacency cache use and GPU mesher totals.
 *
 * Disabled unless {@code seedrenderer.renderProbe=true}. Stages may run on several threads at once, so
 * every count is atomic and start times are kept per thread.
 */
public final class RenderStageProbe {

    /**
     * Any value other than "false", ignoring case and surrounding spaces, enables the probe, so
     * "0" or "no" also turn it on.
     */
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("seedrenderer.renderProbe", "false").trim());

    public enum Stage {
        FETCH(false),
        BUILD(false),
        MERGE(false),
        SERIALIZE(false),
        UPLOAD(false),
        ADJ(true),
        QUERY(true),
        DECODE(true),
        TRANSFORM(true),
        LOAD(true);
        /**
         * Nested stages are left out of the measured total the percentages are taken against, so their
         * time is not counted twice.
         */
        final boolean nested;

        Stage(final boolean nested) {
            this.nested = nested;
        }
    }

    private static final int REPORT_EVERY_SECTIONS = 250;

    private static final Stage[] STAGES = Stage.values();

    private static final AtomicLong[] NANOS = new AtomicLong[STAGES.length];
    private static final AtomicLong[] CALLS = new AtomicLong[STAGES.length];

    static {
        for (int i = 0; i < STAGES.length; i++) {
            NANOS[i] = new AtomicLong();
            CALLS[i] = new AtomicLong();
        }
    }

    private static final AtomicLong SECTIONS = new AtomicLong();

    private static final AtomicLong WALL_NANOS = new AtomicLong();

    /**
     * Per-thread start times indexed by stage ordinal. A zero entry means begin never ran for that
     * stage on this thread.
     */
    private static final ThreadLocal<long[]> STARTED = ThreadLocal.withInitial(() -> new long[STAGES.length]);

    /**
     * Distinct positions that were meshed; compared with the build count it shows how often the same
     * section is rebuilt.
     */
    private static final LongOpenHashSet MESHED_POSITIONS = new LongOpenHashSet();

    /** Loads timed on DH's update propagator thread. */
    private static final AtomicLong PROPAGATOR_LOADS = new AtomicLong();

    private static final AtomicLong PROPAGATOR_LOAD_NANOS = new AtomicLong();

    /**
     * Quad counts per meshed section; the report turns the mean and the maximum into a memory estimate
     * at 64 bytes per quad.
     */
    private static final AtomicLong QUAD_SECTIONS = new AtomicLong();

    private static final AtomicLong QUADS_TOTAL = new AtomicLong();

    private static final AtomicInteger QUADS_MAX = new AtomicInteger();

    private RenderStageProbe() {
    }

    /**
     * Marks the start of a stage on the current thread. Paired with {@link #end(Stage)} on the same
     * thread.
     */
    public static void begin(final Stage stage) {
        if (ENABLED) {
            STARTED.get()[stage.ordinal()] = System.nanoTime();
        }
    }

    public static void end(final Stage stage) {
        if (!ENABLED) {
            return;
        }
        final long started = STARTED.get()[stage.ordinal()];
        // An end with no begin on this thread is ignored rather than adding the time since the
        // epoch of nanoTime.
        if (started == 0L) {
            return;
        }
        NANOS[stage.ordinal()].addAndGet(System.nanoTime() - started);
        CALLS[stage.ordinal()].incrementAndGet();
    }

    /** Recognises DH's update propagator thread by its name. */
    private static boolean onPropagatorThread() {
        // Matches on the thread name only, so a renamed propagator thread would stop being
        // counted.
        return Thread.currentThread().getName().contains("Update Propagator");
    }

    /**
     * Loads reported from any thread other than the propagator are dropped here; LOAD stage timing
     * covers the rest.
     */
    public static void loadFinished(final long nanos) {
        if (ENABLED && onPropagatorThread()) {
            PROPAGATOR_LOADS.incrementAndGet();
            PROPAGATOR_LOAD_NANOS.addAndGet(nanos);
        }
    }

    /** Records the quad count of one meshed section. */
    public static void quadsBuilt(final int quads) {
        QUAD_SECTIONS.incrementAndGet();
        QUADS_TOTAL.addAndGet(quads);
        QUADS_MAX.accumulateAndGet(quads, Math::max);
    }

    public static void recordMeshedPosition(final long pos) {
        if (!ENABLED) {
            return;
        }
        // LongOpenHashSet is not thread-safe and sections finish on several threads, so every
        // access locks the set.
        synchronized (MESHED_POSITIONS) {
            MESHED_POSITIONS.add(pos);
        }
    }

    public static void sectionComplete(final long wallNanos) {
        if (!ENABLED) {
            return;
        }
        WALL_NANOS.addAndGet(wallNanos);
        final long done = SECTIONS.incrementAndGet();
        // Reports once per 250 completed sections. Counters are read without a lock, so one report
        // can mix values from slightly different moments.
        if (done % REPORT_EVERY_SECTIONS == 0L) {
            report(done);
        }
    }

    private static void report(final long sections) {
        long measured = 0;
        for (int i = 0; i < STAGES.length; i++) {
            // Nested stages run inside a top-level one, so adding them would count their time
            // twice.
            if (!STAGES[i].nested) {
                measured += NANOS[i].get();
            }
        }
        // Without any top-level time the percentages would divide by zero, so no report is
        // written.
        if (measured == 0L) {
            return;
        }

        final StringBuilder line = new StringBuilder("[renderprobe] ").append(sections).append(" sections");
        for (int i = 0; i < STAGES.length; i++) {
            final long nanos = NANOS[i].get();
            // Nested stages are also given as a share of the top-level total, so the shares can
            // add up to more than 100%. Per-section time is total over sections: 500,000,000 ns
            // over 250 sections is 2.00ms.
            line.append(String.format(" | %s %.1f%% %.2fms",
                    STAGES[i].name().toLowerCase(),
                    100.0 * nanos / measured,
                    nanos / 1.0e6 / sections));
        }
        line.append(String.format(" || measured %.2fms/section, wall %.2fms/section (%.0f%% accounted)",
                measured / 1.0e6 / sections,
                WALL_NANOS.get() / 1.0e6 / sections,
                100.0 * measured / Math.max(1, WALL_NANOS.get())));
        SeedRenderer.LOGGER.info(line.toString());

        int unique;
        synchronized (MESHED_POSITIONS) {
            unique = MESHED_POSITIONS.size();
        }
        // Builds per distinct section, e.g. 250 builds over 100 positions gives 2.50; above 1
        // means sections are rebuilt.
        SeedRenderer.LOGGER.info("[renderprobe] meshing: {} builds over {} distinct sections = {} builds each | {}",
                sections, unique, String.format("%.2f", (double) sections / Math.max(1, unique)),
                ReloadCoalescer.summary());

        final long loadCalls = CALLS[Stage.LOAD.ordinal()].get();
        SeedRenderer.LOGGER.info("[renderprobe] section loads: {} calls, {} avg",
                loadCalls, String.format("%.2fms", NANOS[Stage.LOAD.ordinal()].get() / 1.0e6 / Math.max(1, loadCalls)));

        final long propagatorLoads = PROPAGATOR_LOADS.get();
        SeedRenderer.LOGGER.info("[renderprobe] propagator loads: {} calls, {} avg, {} total",
                propagatorLoads,
                String.format("%.2fms", PROPAGATOR_LOAD_NANOS.get() / 1.0e6 / Math.max(1, propagatorLoads)),
                String.format("%.1fs", PROPAGATOR_LOAD_NANOS.get() / 1.0e9));

        // At least 1 so the mean is defined before any section is meshed.
        final long quadSections = Math.max(1, QUAD_SECTIONS.get());
        // Integer maths at 64 bytes per quad: a mean of 1000 quads gives ~62KB, and 1000 × 64 ×
        // 256 bytes gives ~15MB for 256 sections.
        final long meanQuads = QUADS_TOTAL.get() / quadSections;
        // 64 bytes per quad.
        SeedRenderer.LOGGER.info("[renderprobe] quads: {} mean, {} max per section (~{}KB mean, ~{}KB max) -> 256 sections would cost ~{}MB",
                meanQuads, QUADS_MAX.get(),
                meanQuads * 64 / 1024, QUADS_MAX.get() * 64L / 1024,
                (meanQuads * 64 * 256) / (1024 * 1024));

        final long hits = AdjacencyCache.hits();
        final long lookups = hits + AdjacencyCache.misses();
        SeedRenderer.LOGGER.info("[renderprobe] adjacency cache: {}% of {} lookups served from memory, {} positions, {}MB, {} evictions",
                String.format("%.1f", 100.0 * hits / Math.max(1, lookups)),
                lookups, AdjacencyCache.size(), AdjacencyCache.retainedMegabytes(), AdjacencyCache.evictions());

        if (GpuMeshQueue.ENABLED) {
            final long dispatched = GpuMeshQueue.dispatched();
            SeedRenderer.LOGGER.info("[renderprobe] gpu mesher: {} sections served, {} queued, {} dispatched, {}MB uploaded ({}KB/dispatch)",
                    GpuMeshQueue.served(), GpuMeshQueue.queuedCount(), dispatched,
                    String.format("%.0f", GpuMeshQueue.uploadedMebibytes()),
                    String.format("%.0f", GpuMeshQueue.uploadedMebibytes() * 1024 / Math.max(1, dispatched)));
        }
    }
}
