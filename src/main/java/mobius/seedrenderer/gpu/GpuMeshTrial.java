/*
 * Captured sections wait in a bounded queue until runPending, on every tenth call, takes one and
 * runs it through a culler of its own, apart from GpuMeshQueue's. The returned quads are compared
 * with the CPU's data: totals, per direction, side-quad keys, per-cell coverage and Y spread, all
 * summed into static atomic counters. Every fiftieth compared section, report logs the running
 * totals. The culler, the unavailable flag, frameCounter and examplesLogged are plain static
 * fields with no locking, unlike the counters.
 */
package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.system.MemoryUtil;

/**
 * A live comparison: the GPU cull runs on sections captured from DH's CPU mesher, and its quads are
 * counted beside the CPU's and logged every fifty sections.
 *
 * <p>Off by default. {@code -Dseedrenderer.gpuTrial=true}.
 */
public final class GpuMeshTrial {

    /**
     * Any value but "false" (case and surrounding spaces ignored) turns the trial on, so "yes"
     * enables it too, and an absent property leaves it off.
     */
    public static final boolean ENABLED =
        !"false".equalsIgnoreCase(System.getProperty("seedrenderer.gpuTrial", "false").trim());

    /**
     * cpuPerDirection, cpuSideQuads and cpuCoverage may be null; runPending then skips the
     * comparisons that need them. The data length is expected to be 4096 longs per slice, but this
     * is only counted, not enforced.
     */
    public record Captured(long[] data, int slices, long[] neighbours, int[] neighbourBase,
                           int[] neighbourSlices, int detailLevel, int cpuQuadCount,
                           boolean allSameDetail, int[] cpuPerDirection, Set<Long> cpuSideQuads,
                           Set<Long> cpuCoverage) {}

    /** Captures waiting for the GPU; further offers are dropped while it is full. */
    private static final int QUEUE_DEPTH = 4;
    /**
     * The queue is thread-safe, so offer and runPending may run on different threads.
     */
    private static final ArrayBlockingQueue<Captured> PENDING = new ArrayBlockingQueue<>(QUEUE_DEPTH);

    /**
     * SECTIONS counts only sections whose cull returned quads. GPU_NANOS is the wall time around
     * the whole cull call, while KERNEL_NANOS comes from the culler and is added even when the
     * cull returns null. MATCHING counts sections whose GPU and CPU quad totals are equal.
     */
    private static final AtomicLong SECTIONS = new AtomicLong();
    private static final AtomicLong GPU_NANOS = new AtomicLong();
    private static final AtomicLong KERNEL_NANOS = new AtomicLong();
    private static final AtomicLong GPU_QUADS = new AtomicLong();
    private static final AtomicLong CPU_QUADS = new AtomicLong();
    private static final AtomicLong MATCHING = new AtomicLong();

    /**
     * The same count, restricted to sections where every neighbour was at this section's detail.
     */
    private static final AtomicLong SAME_DETAIL = new AtomicLong();
    private static final AtomicLong SAME_DETAIL_MATCHING = new AtomicLong();
    private static final AtomicLong SAME_DETAIL_GPU_QUADS = new AtomicLong();
    private static final AtomicLong SAME_DETAIL_CPU_QUADS = new AtomicLong();

    /** Down, Up, North, South, West, East. */
    private static final AtomicLong[] GPU_BY_DIR = newCounters();
    /**
     * Both arrays are indexed by the direction order given above. The GPU side is filled from int
     * 6 of each quad, the CPU side from captured.cpuPerDirection.
     */
    private static final AtomicLong[] CPU_BY_DIR = newCounters();

    /**
     * Slice counts seen, and whether the data length matched 4096 longs per slice.
     */
    private static final AtomicLong SLICES_ONE = new AtomicLong();
    private static final AtomicLong SLICES_TOTAL = new AtomicLong();
    private static final AtomicLong SLICES_MAX = new AtomicLong();
    private static final AtomicLong SIZE_OK = new AtomicLong();
    private static final AtomicLong SIZE_BAD = new AtomicLong();
    /**
     * These two hold only the most recent section's lengths; each run overwrites them.
     */
    private static final AtomicLong LAST_ACTUAL = new AtomicLong();
    private static final AtomicLong LAST_EXPECTED = new AtomicLong();

    /**
     * How many of the cull's side quads are DH's own, key for key.
     */
    private static final AtomicLong SIDE_MATCHED = new AtomicLong();
    /**
     * Extra means quad keys the GPU produced that DH's set lacks; missing means keys in DH's set
     * the GPU did not produce.
     */
    private static final AtomicLong SIDE_EXTRA = new AtomicLong();
    private static final AtomicLong SIDE_MISSING = new AtomicLong();

    /** Whether the example extra quads have been logged. */
    private static boolean examplesLogged;
    /** The side quad counts, restricted to sections where every neighbour was at this section's detail. */
    private static final AtomicLong SD_MATCHED = new AtomicLong();
    private static final AtomicLong SD_EXTRA = new AtomicLong();
    private static final AtomicLong SD_MISSING = new AtomicLong();

    /**
     * Which cells are drawn, as opposed to which quads.
     */
    private static final AtomicLong COV_MATCHED = new AtomicLong();
    /**
     * Same split as the side counts, but over one key per covered cell rather than per quad.
     */
    private static final AtomicLong COV_EXTRA = new AtomicLong();
    private static final AtomicLong COV_MISSING = new AtomicLong();

    /**
     * Where the side quads sit in Y, DH's and ours.
     */
    private static final AtomicLong CPU_Y_MIN = new AtomicLong(Long.MAX_VALUE);
    /**
     * Minimums start at Long.MAX_VALUE and maximums at Long.MIN_VALUE, so until a quad is recorded
     * the report prints those extremes.
     */
    private static final AtomicLong CPU_Y_MAX = new AtomicLong(Long.MIN_VALUE);
    private static final AtomicLong CPU_Y_SUM = new AtomicLong();
    private static final AtomicLong CPU_Y_COUNT = new AtomicLong();
    private static final AtomicLong OUR_Y_MIN = new AtomicLong(Long.MAX_VALUE);
    private static final AtomicLong OUR_Y_MAX = new AtomicLong(Long.MIN_VALUE);
    private static final AtomicLong OUR_Y_SUM = new AtomicLong();
    private static final AtomicLong OUR_Y_COUNT = new AtomicLong();

    /** Adds DH's side quad Y stats: min, max, sum and count, in that order. */
    public static void recordCpuY(int[] stats) {
        // A zero count means no side quads, and its min and max are then skipped so they cannot
        // skew the running extremes.
        if (stats[3] == 0) return;
        CPU_Y_MIN.accumulateAndGet(stats[0], Math::min);
        CPU_Y_MAX.accumulateAndGet(stats[1], Math::max);
        CPU_Y_SUM.addAndGet(stats[2]);
        CPU_Y_COUNT.addAndGet(stats[3]);
    }

    private static AtomicLong[] newCounters() {
        AtomicLong[] counters = new AtomicLong[6];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new AtomicLong();
        }
        return counters;
    }

    private static SectionCuller culler;
    private static boolean unavailable;

    /**
     * One section every ten frames.
     */
    private static final int FRAMES_BETWEEN_SECTIONS = 10;
    /**
     * Counts calls to runPending, not actual frames; it resets to zero on each tenth call.
     */
    private static int frameCounter;

    private GpuMeshTrial() {}

    /**
     * Never blocks: offer returns false and the capture is lost once four are waiting.
     */
    public static void offer(Captured captured) {
        PENDING.offer(captured); // dropped when the queue is full
    }

    /**
     * Run the next waiting section through the GPU cull, at most once every ten calls.
     */
    public static void runPending() {
        if (!ENABLED || unavailable) return;

        // Calls one to nine only increment the counter; on the tenth it reaches 10, resets, and
        // one capture is processed.
        if (++frameCounter < FRAMES_BETWEEN_SECTIONS) return;
        frameCounter = 0;

        Captured captured = PENDING.poll();
        if (captured == null) return;

        // Slice and size stats are recorded before the culler exists, so the capture that finds
        // the shader unavailable is still counted here.
        SLICES_TOTAL.addAndGet(captured.slices());
        SLICES_MAX.accumulateAndGet(captured.slices(), Math::max);
        if (captured.slices() <= 1) SLICES_ONE.incrementAndGet();

        // For example, 3 slices expect 12288 longs.
        long expected = 4096L * captured.slices();
        LAST_ACTUAL.set(captured.data().length);
        LAST_EXPECTED.set(expected);
        if (captured.data().length == expected) SIZE_OK.incrementAndGet(); else SIZE_BAD.incrementAndGet();

        // The culler is created on the first processed section. If creation fails, unavailable
        // stays set and every later call returns at once.
        if (culler == null) {
            culler = SectionCuller.create();
            if (culler == null) {
                unavailable = true;
                SeedRenderer.LOGGER.warn("SeedGen GPU: culling shader unavailable; trial disabled");
                return;
            }
            SeedRenderer.LOGGER.info("SeedGen GPU: culling shader compiled, trial running");
        }

        long startedAt = System.nanoTime();
        // The call blocks until the GPU result is read back. The caller owns the returned native
        // buffer and frees it below.
        IntBuffer quads = culler.cull(captured.data(), captured.slices(),
            captured.detailLevel(), captured.neighbours(),
            captured.neighbourBase(), captured.neighbourSlices());
        long elapsed = System.nanoTime() - startedAt;
        KERNEL_NANOS.addAndGet(culler.lastKernelNanos());
        // A null result records nothing beyond kernel time, and that capture is gone.
        if (quads == null) return;
        try {
            // Count, and only count. Each quad is eight ints; int 6 is its direction.
            int gpuQuads = quads.capacity() / DhDataFormat.QUAD_UINTS;
            for (int q = 0; q < gpuQuads; q++) {
                int dir = quads.get(q * DhDataFormat.QUAD_UINTS + 6);
                // Direction values outside 0..5 are skipped rather than indexing past the array.
                if (dir >= 0 && dir < 6) GPU_BY_DIR[dir].incrementAndGet();
            }

            Set<Long> cpuSides = captured.cpuSideQuads();
            if (cpuSides != null) {
                // Keys go into a set, so duplicate GPU quads collapse and ours.size() can be less
                // than gpuQuads.
                Set<Long> ours = new HashSet<>();
                for (int q = 0; q < gpuQuads; q++) {
                    int o = q * DhDataFormat.QUAD_UINTS;
                    ours.add(DhDataFormat.quadKey(
                        quads.get(o + 6), quads.get(o), quads.get(o + 1),
                        quads.get(o + 2), quads.get(o + 3), quads.get(o + 4)));
                }
                // Y is int 1 of every GPU quad, from all directions, and is gathered only when
                // DH's side set is present.
                for (int q = 0; q < gpuQuads; q++) {
                    int y = quads.get(q * DhDataFormat.QUAD_UINTS + 1);
                    OUR_Y_MIN.accumulateAndGet(y, Math::min);
                    OUR_Y_MAX.accumulateAndGet(y, Math::max);
                    OUR_Y_SUM.addAndGet(y);
                    OUR_Y_COUNT.incrementAndGet();
                }
                Set<Long> ourCoverage = new HashSet<>();
                for (int q = 0; q < gpuQuads; q++) {
                    int o = q * DhDataFormat.QUAD_UINTS;
                    int height = quads.get(o + 4);
                    // Each quad adds one key per unit of its height (int 4). For example, y 10
                    // with height 3 adds cells at 10, 11 and 12, and a height of zero or less adds
                    // none.
                    for (int dy = 0; dy < height; ++dy) {
                        ourCoverage.add(DhDataFormat.coverageKey(
                            quads.get(o + 6), quads.get(o), quads.get(o + 1) + dy, quads.get(o + 2)));
                    }
                }
                Set<Long> cpuCov = captured.cpuCoverage();
                if (cpuCov != null) {
                    int covMatched = 0;
                    // For example, 10 of our keys against 8 of DH's with 7 shared gives extra 3
                    // and missing 1.
                    for (long k : ourCoverage) if (cpuCov.contains(k)) covMatched++;
                    COV_MATCHED.addAndGet(covMatched);
                    COV_EXTRA.addAndGet(ourCoverage.size() - covMatched);
                    COV_MISSING.addAndGet(cpuCov.size() - covMatched);
                }
                int matched = 0;
                for (long k : ours) if (cpuSides.contains(k)) matched++;
                SIDE_MATCHED.addAndGet(matched);
                SIDE_EXTRA.addAndGet(ours.size() - matched);
                SIDE_MISSING.addAndGet(cpuSides.size() - matched);
                // The same figures again, for sections whose neighbours all share this section's
                // detail.
                if (captured.allSameDetail()) {
                    SD_MATCHED.addAndGet(matched);
                    SD_EXTRA.addAndGet(ours.size() - matched);
                    SD_MISSING.addAndGet(cpuSides.size() - matched);
                }
                // Log the first few extra quads of one section, once.
                if (!examplesLogged && ours.size() - matched > 0) {
                    examplesLogged = true;
                    int shown = 0;
                    for (long k : ours) {
                        if (!cpuSides.contains(k) && shown++ < 5) {
                            // The key is split as the shifts show: direction in the top 4 bits,
                            // then five 12-bit fields.
                            SeedRenderer.LOGGER.info("[gputrial] extra quad: dir {} x {} z {} y {} wEW {} wNS {}",
                                (int) (k >>> 60), (int) ((k >>> 48) & 4095), (int) ((k >>> 36) & 4095),
                                (int) ((k >>> 24) & 4095), (int) ((k >>> 12) & 4095), (int) (k & 4095));
                        }
                    }
                }
            }

            int[] cpuDirs = captured.cpuPerDirection();
            if (cpuDirs != null) {
                // Math.min keeps a shorter per-direction array from indexing past its end.
                for (int d = 0; d < Math.min(6, cpuDirs.length); d++) {
                    CPU_BY_DIR[d].addAndGet(cpuDirs[d]);
                }
            }

            GPU_NANOS.addAndGet(elapsed);
            GPU_QUADS.addAndGet(gpuQuads);
            CPU_QUADS.addAndGet(captured.cpuQuadCount());
            if (gpuQuads == captured.cpuQuadCount()) MATCHING.incrementAndGet();
            if (captured.allSameDetail()) {
                SAME_DETAIL.incrementAndGet();
                SAME_DETAIL_GPU_QUADS.addAndGet(gpuQuads);
                SAME_DETAIL_CPU_QUADS.addAndGet(captured.cpuQuadCount());
                if (gpuQuads == captured.cpuQuadCount()) SAME_DETAIL_MATCHING.incrementAndGet();
            }

            long done = SECTIONS.incrementAndGet();
            if (done % 50 == 0) report(done);
        } finally {
            // The native buffer is freed even if counting throws.
            MemoryUtil.memFree(quads);
        }
    }

    /**
     * This is called only when sections is a positive multiple of 50, so the per-section averages
     * never divide by zero.
     */
    private static void report(long sections) {
        long gpu = GPU_QUADS.get();
        long cpu = CPU_QUADS.get();
        SeedRenderer.LOGGER.info(
            "[gputrial] {} sections | gpu {} ms/section | quads gpu {} vs cpu {} | exact count matches {}/{}",
            sections,
            String.format("%.2f (kernel %.2f)", GPU_NANOS.get() / 1e6 / sections, KERNEL_NANOS.get() / 1e6 / sections),
            gpu, cpu, MATCHING.get(), sections);

        long same = SAME_DETAIL.get();
        SeedRenderer.LOGGER.info(
            "[gputrial] same-detail only: {}/{} sections | quads gpu {} vs cpu {} | matches {}/{}",
            same, sections, SAME_DETAIL_GPU_QUADS.get(), SAME_DETAIL_CPU_QUADS.get(),
            SAME_DETAIL_MATCHING.get(), same);

        String[] names = {"down", "up", "north", "south", "west", "east"};
        StringBuilder byDir = new StringBuilder("[gputrial] by direction (gpu/cpu):");
        for (int d = 0; d < 6; d++) {
            byDir.append(' ').append(names[d]).append(' ')
                .append(GPU_BY_DIR[d].get()).append('/').append(CPU_BY_DIR[d].get());
        }
        SeedRenderer.LOGGER.info(byDir.toString());

        SeedRenderer.LOGGER.info(
            "[gputrial] slices: mean {} max {} | sections with only one slice {}/{}",
            String.format("%.2f", (double) SLICES_TOTAL.get() / sections), SLICES_MAX.get(),
            SLICES_ONE.get(), sections);
        {
            long matched = SIDE_MATCHED.get();
            long extra = SIDE_EXTRA.get();
            long missing = SIDE_MISSING.get();
            // Agreement is matched over matched plus extra plus missing, so 90, 5 and 5 give
            // 90.0%. Math.max(1, …) keeps an all-zero total from dividing by zero.
            SeedRenderer.LOGGER.info(
                "[gputrial] SIDE GEOMETRY: matched {} | extra {} | missing {} | agreement {}%",
                matched, extra, missing,
                String.format("%.1f", 100.0 * matched / Math.max(1, matched + extra + missing)));

            // Means use integer division, and the delta is DH's mean minus ours.
            long cpuN = Math.max(1, CPU_Y_COUNT.get());
            long ourN = Math.max(1, OUR_Y_COUNT.get());
            SeedRenderer.LOGGER.info(
                "[gputrial] side quad Y — dh: min {} max {} mean {} | ours: min {} max {} mean {} | mean delta {}",
                CPU_Y_MIN.get(), CPU_Y_MAX.get(), CPU_Y_SUM.get() / cpuN,
                OUR_Y_MIN.get(), OUR_Y_MAX.get(), OUR_Y_SUM.get() / ourN,
                CPU_Y_SUM.get() / cpuN - OUR_Y_SUM.get() / ourN);

            long sdM = SD_MATCHED.get();
            long sdE = SD_EXTRA.get();
            long sdX = SD_MISSING.get();
            SeedRenderer.LOGGER.info(
                "[gputrial] SIDE GEOMETRY (same detail only): matched {} | extra {} | missing {} | agreement {}%",
                sdM, sdE, sdX, String.format("%.1f", 100.0 * sdM / Math.max(1, sdM + sdE + sdX)));

            long cm = COV_MATCHED.get();
            long ce = COV_EXTRA.get();
            long cx = COV_MISSING.get();
            SeedRenderer.LOGGER.info(
                "[gputrial] COVERAGE (what is drawn): matched {} | extra {} | missing {} | agreement {}%",
                cm, ce, cx, String.format("%.1f", 100.0 * cm / Math.max(1, cm + ce + cx)));
        }
        SeedRenderer.LOGGER.info(
            "[gputrial] array size vs index assumption: ok {} bad {} | last actual {} expected {}",
            SIZE_OK.get(), SIZE_BAD.get(), LAST_ACTUAL.get(), LAST_EXPECTED.get());
    }
}
