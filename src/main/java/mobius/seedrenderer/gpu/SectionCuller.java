/*
 * Culls the side faces of one 64-by-64 section of column datapoints on the GPU and writes each
 * face that survives as an eight-uint quad. The Java side uploads the section's datapoints and the
 * bordering rows of up to four neighbours into storage buffers, sets the uniforms and dispatches
 * one thread per datapoint. Each thread compares its datapoint with the adjacent column, splits
 * the face into lit segments and appends quads through an atomic counter. cull binds its own quad
 * and counter buffers, times the dispatch and reads it back synchronously, while dispatchInto
 * leaves the output to an AsyncCullBatch slot. Buffers are created lazily, grow but never shrink,
 * and are deleted in close.
 */
package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.ExtendedLod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * Compiles one compute program that culls a section's side faces, then runs it once per
 * section, one thread per datapoint.
 *
 * <h2>What a section dispatches</h2>
 *
 * <p>{@link #cull} is given one section's datapoints plus the rows of its neighbours'
 * columns that border it. A section's own data is indexed
 * {@code (relX * 64 + relZ) * slices + i}; all neighbour rows are packed into a single
 * buffer, each found through its offset in {@code neighbourBase}.
 *
 * <h2>Output</h2>
 *
 * <p>The kernel appends raw quads and is done: a shared counter and a fixed buffer, no
 * sort, no per-face table. Output order therefore depends on how the threads resolve.
 *
 * <p>{@link #cull} reads its results back synchronously, which stalls;
 * {@link #dispatchInto} leaves the readback to the caller's slot.
 */
public final class SectionCuller implements AutoCloseable {

    /**
     * Threads per work group, substituted into the shader's local_size_x; both dispatch paths
     * round the thread count up to whole groups, so 12288 threads give 48 groups and 12289 would
     * give 49.
     */
    private static final int GROUP_SIZE = 256;

    // Binding points the shader source fixes -- the table has to line up.
    static final int BINDING_DATA = 0;
    static final int BINDING_NEIGHBOURS = 1;
    static final int BINDING_QUADS = 2;
    /**
     * Holds two uints, the running quad count and then the overflow count; cull resets both to
     * zero before each dispatch.
     */
    static final int BINDING_COUNTS = 3;
    /** Binding point of the void buffer; only cleared when unbinding. */
    private static final int BINDING_VOID = 4;

    /**
     * Never null, because create only constructs a culler once compilation has produced a program.
     */
    private final ComputeProgram program;

    /**
     * GL buffer names, 0 until created; dataBuffer being 0 is the test both ensure methods use to
     * decide whether to generate names.
     */
    private int dataBuffer;
    private int neighbourBuffer;
    private int quadBuffer;
    private int countBuffer;
    private int voidBuffer;
    /**
     * Measured in quads, not bytes, and passed to the shader as uQuadLimit so that emit never
     * writes a slot at or past it.
     */
    private int quadCapacity;
    /**
     * Capacities in longs that upload returns; they are stored back so that a buffer is
     * reallocated only when new data outgrows it.
     */
    private int dataCapacityLongs;
    private int neighbourCapacityLongs;

    /** Nanoseconds the last {@link #cull} dispatch spent, via {@code GL_TIME_ELAPSED}. */
    private long lastKernelNanos;
    /**
     * Query object for GL_TIME_ELAPSED, created on the first cull and reused after that; 0 means
     * it has not been created yet.
     */
    private int timerQuery;

    private SectionCuller(ComputeProgram program) {
        this.program = program;
    }

    public static SectionCuller create() {
        // When compile yields null, create returns null instead of a culler, so callers have to
        // check the result.
        ComputeProgram program = ComputeProgram.compile("seedgen/cull", source());
        return program == null ? null : new SectionCuller(program);
    }

    /**
     * Builds the GLSL text: formatted fills the three slots with GROUP_SIZE, the DhDataFormat
     * preamble and ExtendedLod.MESH_DETAIL_LEVEL, and %% stands for a literal modulo. Each thread
     * takes slice = tid % uSlices and col = tid / uSlices, then relX = col / 64 and relZ = col %
     * 64. For example, with uSlices 4, tid 1030 is slice 2 of column 257, which gives relX 4 and
     * relZ 1. The thread stops early unless the column's first datapoint and every datapoint above
     * its slice exist and have non-zero height, and it also stops on air.
     */
    private static String source() {
        // For each side, the adjacent column comes from data when it lies inside the section, and
        // otherwise from the packed row at uNeighbourBase[d] + edge * uNeighbourSlices[d]; base 0,
        // three slices and relX 5 give offset 15. With no neighbour, or a zero-height first
        // datapoint, the whole face is emitted at light 15. Otherwise the face starts as one
        // segment from yMin to yMax at light 15, and each overlapping adjacent datapoint takes the
        // minimum over its range. Applying [10,20) at -1 to [0,64) at 15 leaves 0-10 at 15, 10-20
        // at -1 and 20-64 at 15. Segments with negative light are dropped.
        return """
                #version 430
                layout(local_size_x = %d) in;

                layout(std430, binding = 0) readonly buffer Data       { uint data[]; };
                layout(std430, binding = 1) readonly buffer Neighbours { uint neighbour[]; };
                layout(std430, binding = 2) writeonly buffer Quads     { uint quads[]; };
                layout(std430, binding = 3) buffer Counts              { uint quadCount; uint overflow; };

                uniform int uSlices;
                uniform int uQuadLimit;
                uniform int uDetailLevel;
                uniform int uCaveCullingMaxY;
                uniform int uNeighbourSlices[4];
                uniform int uNeighbourBase[4];   // datapoint offset; -1 when that neighbour is absent

                %s

                uint nbLow(uint i)  { return neighbour[i * 2u]; }
                uint nbHigh(uint i) { return neighbour[i * 2u + 1u]; }

                uint idx(int x, int z, int slice, int slices) {
                    return uint((x * 64 + z) * slices + slice);
                }

                // hasZeroHeight tests bits 8..31 together -- minY AND maxY -- not minY alone.
                bool zeroHeight(uint lo) { return (lo >> 8) == 0u; }
                bool exists(uint lo, uint hi) { return (lo | hi) != 0u; }
                int  dpMaterial(uint hi) { return int((hi >> 28) & 0xFu); }
                bool dpOpaque(uint hi) { return ((hi >> 24) & 0xFu) == 15u; }

                const int MAX_SEG = 24;
                const int SKYLIGHT_COVERED = -1;
                const int MAX_MC_LIGHT = 15;
                const int AIR_MATERIAL = 14;

                void emit(int x, int y, int z, int wEW, int wNS, uint colour,
                          int dir, int sky, int block) {
                    uint slot = atomicAdd(quadCount, 1u);
                    if (slot >= uint(uQuadLimit)) { atomicAdd(overflow, 1u); return; }
                    uint o = slot * 8u;
                    quads[o + 0u] = uint(x);
                    quads[o + 1u] = uint(y);
                    quads[o + 2u] = uint(z);
                    quads[o + 3u] = uint(wEW);
                    quads[o + 4u] = uint(wNS);
                    quads[o + 5u] = colour;
                    quads[o + 6u] = uint(dir);
                    quads[o + 7u] = (uint(sky) & 15u) | ((uint(block) & 15u) << 4);
                }

                // applyLightToRangeAndPopulateNewSgements: split at the range boundaries, take
                // min(applied, existing) across the overlap, leave the rest alone.
                void applyLightToRange(inout int segStart[MAX_SEG], inout int segEnd[MAX_SEG],
                                       inout int segLight[MAX_SEG], inout int count,
                                       int rangeStart, int rangeEnd, int lightToApply) {
                    int nStart[MAX_SEG]; int nEnd[MAX_SEG]; int nLight[MAX_SEG];
                    int kept = 0;
                    for (int i = 0; i < count; i++) {
                        int st = segStart[i], en = segEnd[i], li = segLight[i];
                        if (en <= rangeStart || st >= rangeEnd) {
                            if (kept < MAX_SEG) { nStart[kept] = st; nEnd[kept] = en; nLight[kept] = li; kept++; }
                            continue;
                        }
                        if (st < rangeStart && kept < MAX_SEG) {
                            nStart[kept] = st; nEnd[kept] = rangeStart; nLight[kept] = li; kept++;
                        }
                        if (kept < MAX_SEG) {
                            nStart[kept] = max(st, rangeStart);
                            nEnd[kept]   = min(en, rangeEnd);
                            nLight[kept] = min(lightToApply, li);
                            kept++;
                        }
                        if (en > rangeEnd && kept < MAX_SEG) {
                            nStart[kept] = rangeEnd; nEnd[kept] = en; nLight[kept] = li; kept++;
                        }
                    }
                    for (int i = 0; i < kept; i++) {
                        segStart[i] = nStart[i]; segEnd[i] = nEnd[i]; segLight[i] = nLight[i];
                    }
                    count = kept;
                }

                void main() {
                    uint tid = gl_GlobalInvocationID.x;
                    if (tid >= uint(64 * 64 * uSlices)) return;

                    int slice = int(tid) %% uSlices;
                    int col   = int(tid) / uSlices;
                    int relX  = col / 64;
                    int relZ  = col %% 64;

                    // A column is skipped outright when its first datapoint is missing or zero-height.
                    uint c0lo = dpLow(idx(relX, relZ, 0, uSlices));
                    uint c0hi = dpHigh(idx(relX, relZ, 0, uSlices));
                    if (!exists(c0lo, c0hi) || zeroHeight(c0lo)) return;

                    // The vertical loop *breaks* at the first invalid datapoint, so anything below one
                    // is never reached. A thread has to prove every datapoint above it was valid.
                    for (int i = 0; i < slice; i++) {
                        uint plo = dpLow(idx(relX, relZ, i, uSlices));
                        uint phi = dpHigh(idx(relX, relZ, i, uSlices));
                        if (!exists(plo, phi) || zeroHeight(plo)) return;
                    }

                    uint lo = dpLow(tid);
                    uint hi = dpHigh(tid);
                    if (!exists(lo, hi) || zeroHeight(lo)) return;

                    int yMin = dpDepth(lo);
                    int ySize = dpHeight(lo) - yMin;
                    if (ySize <= 0) return;

                    // "never let air render, air is only used for holding sky/block light data"
                    if (dpMaterial(hi) == AIR_MATERIAL) return;

                    // Quads carry block coordinates, not column indices: minCornerBlockX works out
                    // to relX << detailLevel once the detail-1 special case and the half-width
                    // subtraction cancel. Held to the level the geometry of a coarse section is built
                    // at, as the faces DH builds itself are, so both come out at the same size.
                    int meshDetail = min(uDetailLevel, %d);
                    int blockWidth = 1 << meshDetail;
                    int blockMinX = relX << meshDetail;
                    int blockMinZ = relZ << meshDetail;
                    int yMax = yMin + ySize;
                    int block = dpBlock(lo);

                    // bottomData is the next datapoint down, or nothing past the end of the column.
                    uint botLo = 0u, botHi = 0u;
                    if (slice + 1 < uSlices) {
                        botLo = dpLow(idx(relX, relZ, slice + 1, uSlices));
                        botHi = dpHigh(idx(relX, relZ, slice + 1, uSlices));
                    }
                    // Over the void the colour is forced opaque, so such a face is never treated as
                    // transparent even when its own alpha says otherwise.
                    bool overVoid = !exists(botLo, botHi);
                    bool inputTransparent = !overVoid && !dpOpaque(hi);

                    // compass order NORTH, SOUTH, WEST, EAST -> DH face indices 2, 3, 4, 5.
                    ivec2 step[4] = ivec2[4](ivec2(0, -1), ivec2(0, 1), ivec2(-1, 0), ivec2(1, 0));
                    int faceId[4] = int[4](2, 3, 4, 5);

                    for (int d = 0; d < 4; d++) {
                        // SOUTH is emitted at maxZ and EAST at maxX; the others at the min corner.
                        int quadX = (d == 3) ? (blockMinX + blockWidth) : blockMinX;
                        int quadZ = (d == 1) ? (blockMinZ + blockWidth) : blockMinZ;

                        int nx = relX + step[d].x;
                        int nz = relZ + step[d].y;
                        bool inside = nx >= 0 && nx < 64 && nz >= 0 && nz < 64;

                        int adjCount = inside ? uSlices : uNeighbourSlices[d];
                        int adjBase = -1;
                        if (inside) {
                            adjBase = int(idx(nx, nz, 0, uSlices));
                        } else if (uNeighbourBase[d] >= 0) {
                            // A neighbouring section is only ever reached from a column on the
                            // border, and only the single row of its columns that faces us -- 64 of
                            // its 4096. Uploading the whole thing meant shipping eight megabytes a
                            // dispatch to read a hundred and twenty kilobytes of it, which cost more
                            // than the meshing it was supposed to replace. Only that row is sent
                            // now, indexed by position along the shared edge: x for the two
                            // z-facing sides, z for the two x-facing ones.
                            int edge = (d < 2) ? relX : relZ;
                            adjBase = uNeighbourBase[d] + edge * adjCount;
                        }

                        // No adjacent render source: DH still draws the face, at full light.
                        if (adjBase < 0 || adjCount == 0) {
                            emit(quadX, yMin, quadZ, blockWidth, ySize, hi, faceId[d],
                                 MAX_MC_LIGHT, block);
                            continue;
                        }

                        uint a0lo = inside ? dpLow(uint(adjBase))  : nbLow(uint(adjBase));
                        if (zeroHeight(a0lo)) {
                            emit(quadX, yMin, quadZ, blockWidth, ySize, hi, faceId[d],
                                 MAX_MC_LIGHT, block);
                            continue;
                        }

                        int segStart[MAX_SEG]; int segEnd[MAX_SEG]; int segLight[MAX_SEG];
                        segStart[0] = yMin; segEnd[0] = yMax; segLight[0] = MAX_MC_LIGHT;
                        int count = 1;

                        // Deliberate overdraw on section borders so a finer LOD replacing a coarser
                        // one cannot open holes; DH's own comment says as much.
                        bool onBorder = (d == 2 && quadX == 0)
                                     || (d == 0 && quadZ == 0)
                                     || (d == 3 && quadX == blockWidth * 64)
                                     || (d == 1 && quadZ == blockWidth * 64);

                        for (int a = 0; a < adjCount; a++) {
                            uint alo = inside ? dpLow(uint(adjBase + a))  : nbLow(uint(adjBase + a));
                            uint ahi = inside ? dpHigh(uint(adjBase + a)) : nbHigh(uint(adjBase + a));
                            int adjMinY = dpDepth(alo);
                            int adjMaxY = dpHeight(alo);
                            if (!exists(alo, ahi) || zeroHeight(alo) || yMax <= adjMinY) {
                                continue;
                            }

                            int adjSky = dpSky(alo);

                            uint abLo = 0u, abHi = 0u;
                            if (a + 1 < adjCount) {
                                abLo = inside ? dpLow(uint(adjBase + a + 1))  : nbLow(uint(adjBase + a + 1));
                                abHi = inside ? dpHigh(uint(adjBase + a + 1)) : nbHigh(uint(adjBase + a + 1));
                            }
                            bool adjOverVoid = !exists(abLo, abHi);
                            bool adjTransparent = !adjOverVoid && !dpOpaque(ahi);

                            int lightToApply;
                            if (!adjTransparent) {
                                bool isLit = adjSky != 0 || dpBlock(alo) != 0;
                                bool useAdjLighting = onBorder && isLit && adjMaxY >= uCaveCullingMaxY;
                                lightToApply = useAdjLighting ? adjSky : SKYLIGHT_COVERED;
                            } else {
                                // A transparent neighbour does not cover this face; it lends the sky
                                // light of whatever sits below it.
                                lightToApply = dpSky(abLo);
                            }

                            applyLightToRange(segStart, segEnd, segLight, count,
                                              adjMinY, adjMaxY, lightToApply);

                            // Overhang between this datapoint and the one above it. getYMin of an
                            // empty datapoint is 0, so the comparison simply fails at index 0.
                            int aboveMinY = 0;
                            if (a != 0) {
                                uint ulo = inside ? dpLow(uint(adjBase + a - 1)) : nbLow(uint(adjBase + a - 1));
                                aboveMinY = dpDepth(ulo);
                            }
                            if (adjMaxY < aboveMinY) {
                                applyLightToRange(segStart, segEnd, segLight, count,
                                                  adjMaxY, aboveMinY, adjSky);
                            }
                        }

                        // Negative light means covered, and those faces are never drawn.
                        for (int i = 0; i < count; i++) {
                            int h = segEnd[i] - segStart[i];
                            if (inputTransparent && segLight[i] != MAX_MC_LIGHT) {
                                continue;
                            }
                            if (segLight[i] >= 0 && h > 0) {
                                emit(quadX, segStart[i], quadZ, blockWidth, h, hi,
                                     faceId[d], segLight[i], block);
                            }
                        }
                    }
                }
                """.formatted(GROUP_SIZE, DhDataFormat.glslPreamble(), ExtendedLod.MESH_DETAIL_LEVEL);
    }

    /**
     * Culls one section into the caller's slot without reading anything back.
     *
     * <p>The caller supplies its own output buffer, so each section writes to its own and
     * nothing here has to drain between dispatches. The slot is marked dispatched and is
     * read back later.
     */
    public void dispatchInto(AsyncCullBatch slot, long sectionPos, long[] sectionData, int slices, int detailLevel,
            long[] neighbourData, int[] neighbourBase, int[] neighbourSlices) {
        // Only buffer names are generated here; unlike cull, no quad storage is sized, because the
        // kernel's output limit comes from the slot.
        ensureInputBuffers();

        // Each upload writes the array, binds the buffer to its fixed binding point and returns
        // the capacity, which may have grown; the field has to take that value or later calls
        // would compare against a stale size.
        dataCapacityLongs = upload(dataBuffer, BINDING_DATA, sectionData, dataCapacityLongs);
        neighbourCapacityLongs = upload(neighbourBuffer, BINDING_NEIGHBOURS, neighbourData, neighbourCapacityLongs);

        // The requested worst case is one column per datapoint slot times the per-datapoint face
        // limit; it goes to slot.begin, while the limit the shader actually gets is
        // slot.capacity().
        int wantedQuads = DhDataFormat.WIDTH * DhDataFormat.WIDTH * slices * DhDataFormat.MAX_FACES_PER_DATAPOINT;
        // glUniform calls act on the current program, so use() has to come before any of them.
        program.use();
        // begin runs before uQuadLimit is set because the limit is read from slot.capacity() two
        // lines below.
        slot.begin(sectionPos, wantedQuads);
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uSlices"), slices);
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uQuadLimit"), slot.capacity());
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uDetailLevel"), detailLevel);
        // Integer.MIN_VALUE makes adjMaxY >= uCaveCullingMaxY true for every neighbour datapoint,
        // so on a border only isLit decides whether the neighbour's sky light is used.
        GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uCaveCullingMaxY"), Integer.MIN_VALUE);
        // Both arrays are indexed like the shader's d, in the order NORTH, SOUTH, WEST, EAST; a
        // base of -1 makes that side emit its faces at full light.
        GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourBase"), neighbourBase);
        GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourSlices"), neighbourSlices);

        // One thread per datapoint; threads past 64 * 64 * uSlices in the last group return at
        // once in the shader.
        int threads = DhDataFormat.WIDTH * DhDataFormat.WIDTH * slices;
        program.dispatch((threads + GROUP_SIZE - 1) / GROUP_SIZE, 1, 1);
        // The dispatch is only queued here; nothing waits for it, and the results are read back
        // later through the slot.
        slot.markDispatched();
        GL20.glUseProgram(0);
    }

    /** Creates the storage buffers {@link #dispatchInto} uses, once. */
    private void ensureInputBuffers() {
        if (dataBuffer == 0) {
            dataBuffer = GL15.glGenBuffers();
            neighbourBuffer = GL15.glGenBuffers();
            quadBuffer = GL15.glGenBuffers();
            countBuffer = GL15.glGenBuffers();
        }
    }

    /**
     * Culls one section's geometry. Returns the emitted quads as a direct int buffer of
     * eight elements each, or {@code null} if the fixed quad buffer overflowed.
     *
     * @param sectionData
     *            this section's datapoints, {@code 64 * 64 * slices} long
     * @param slices
     *            the number of datapoints per column
     * @param detailLevel
     *            the render detail level -- {@code 0} for a 1x1 column, {@code n} for a
     *            {@code 2^n}-wide column
     * @param neighbourData
     *            the rows of neighbouring columns that border this section, end to end, for
     *            the sides that have a neighbour
     * @param neighbourBase
     *            each row's offset into {@code neighbourData}, or -1 for an absent side
     * @param neighbourSlices
     *            the number of datapoints per column in each row
     */
    public IntBuffer cull(long[] sectionData, int slices, int detailLevel,
            long[] neighbourData, int[] neighbourBase, int[] neighbourSlices) {
        // On the first call this creates all five buffers, and it grows the quad buffer to the
        // worst case for this slice count before anything is bound.
        ensureBuffers(sectionData.length, neighbourData.length, slices);

        dataCapacityLongs = upload(dataBuffer, BINDING_DATA, sectionData, dataCapacityLongs);
        neighbourCapacityLongs = upload(neighbourBuffer, BINDING_NEIGHBOURS, neighbourData, neighbourCapacityLongs);

        // A two-int scratch buffer that first carries the zeroed counters up and is then reused to
        // read them back; it is freed in the finally block.
        IntBuffer counters = MemoryUtil.memAllocInt(2);
        try {
            // Both counters must start at zero on every dispatch, because emit takes output slots
            // with atomicAdd on quadCount; glBufferData reallocates the count buffer holding these
            // zeros.
            counters.put(0, 0).put(1, 0);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, counters, GL15.GL_DYNAMIC_READ);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDING_COUNTS, countBuffer);
            // The quad buffer is not cleared, because only the first quadCount quads are read back
            // and older contents past them are ignored.
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, BINDING_QUADS, quadBuffer);

            program.use();
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uSlices"), slices);
            // At least the worst case for this slice count, or more if an earlier call with more
            // slices grew it.
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uQuadLimit"), quadCapacity);
            GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourBase"), neighbourBase);
            GL20.glUniform1iv(GL20.glGetUniformLocation(program.id(), "uNeighbourSlices"), neighbourSlices);
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uDetailLevel"), detailLevel);
            // "if we aren't checking for caves, ignore max Y culling"
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id(), "uCaveCullingMaxY"), Integer.MIN_VALUE);

            int threads = DhDataFormat.WIDTH * DhDataFormat.WIDTH * slices;
            if (timerQuery == 0) {
                timerQuery = GL15.glGenQueries();
            }
            // GL_TIME_ELAPSED measures GPU time between begin and end, so only the dispatch itself
            // is timed and the uploads are not.
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, timerQuery);
            program.dispatch((threads + GROUP_SIZE - 1) / GROUP_SIZE, 1, 1);
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);

            // Read the counters back; this blocks.
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            // This waits for the dispatch to finish. quadCount grows on every emit attempt,
            // including rejected ones, so it is a usable size only once overflow is zero, which
            // the check below ensures.
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, counters);
            int emitted = counters.get(0);
            int overflowed = counters.get(1);
            // Returns before the timer result is read, so on overflow lastKernelNanos keeps the
            // value from the previous successful cull.
            if (overflowed > 0) {
                SeedRenderer.LOGGER.warn("SeedGen GPU: quad buffer overflowed by {} — raising the cap", overflowed);
                return null;
            }

            // GL_QUERY_RESULT waits until the query is available; the dispatch has already
            // finished by this point because the counter readback waited for it.
            lastKernelNanos = GL33.glGetQueryObjecti64(timerQuery, GL15.GL_QUERY_RESULT);

            // emitted times QUAD_UINTS ints, so 100 quads take 800 ints. This is LWJGL direct
            // memory outside the garbage collector, and the caller owns it and has to free it with
            // MemoryUtil.memFree.
            IntBuffer quads = MemoryUtil.memAllocInt(emitted * DhDataFormat.QUAD_UINTS);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, quadBuffer);
            // Reads exactly quads.remaining() ints from offset 0, which are the emitted quads in
            // whatever order the atomic counter handed out their slots.
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, quads);
            return quads;
        } finally {
            // Runs on every path, including the overflow return and any exception thrown by a GL
            // call.
            MemoryUtil.memFree(counters);
            // Clears the bindings and the current program whether cull returned quads, returned
            // null or threw.
            unbind();
        }
    }

    /**
     * Names are generated together once; the quad buffer is reallocated only when this slice count
     * needs more quads than it already holds, and it never shrinks.
     */
    private void ensureBuffers(int dataLongs, int neighbourLongs, int slices) {
        if (dataBuffer == 0) {
            dataBuffer = GL15.glGenBuffers();
            neighbourBuffer = GL15.glGenBuffers();
            voidBuffer = GL15.glGenBuffers();
            quadBuffer = GL15.glGenBuffers();
            countBuffer = GL15.glGenBuffers();
        }
        int wanted = DhDataFormat.WIDTH * DhDataFormat.WIDTH * slices * DhDataFormat.MAX_FACES_PER_DATAPOINT;
        // glBufferData discards the old contents on reallocation, which costs nothing here because
        // the counters are reset and quads are read back only up to the count.
        if (wanted > quadCapacity) {
            quadCapacity = wanted;
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, quadBuffer);
            // Eight ints per quad.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER,
                    (long) quadCapacity * DhDataFormat.QUAD_UINTS * 4, GL15.GL_DYNAMIC_READ);
        }
    }

    /**
     * Uploads a long array to a storage buffer and binds it.
     *
     * <p>The buffer is resized only when the new data outgrows it, never shrunk: a smaller
     * section does not need a smaller allocation.
     *
     * @return the buffer's capacity afterwards, so the caller can carry it forward
     */
    private int upload(int buffer, int binding, long[] values, int capacityLongs) {
        // At least one long, so an empty array still gets a non-empty buffer to bind; empty
        // neighbourData with all four sides at -1 yields a one-long buffer that the shader never
        // reads.
        int count = Math.max(1, values.length);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        if (count > capacityLongs) {
            capacityLongs = count;
            // Reallocation leaves the contents undefined; the glBufferSubData below then rewrites
            // the first values.length longs.
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) capacityLongs * 8, GL15.GL_DYNAMIC_DRAW);
        }
        LongBuffer staging = MemoryUtil.memAllocLong(count);
        try {
            // flip sets the limit to values.length, so only real data is written; for an empty
            // array the one padding long stays unwritten and zero bytes go up.
            staging.put(values, 0, values.length).flip();
            GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, staging);
        } finally {
            MemoryUtil.memFree(staging);
        }
        // Binding happens after the write, so the shader's fixed binding index refers to this
        // buffer holding the new data.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, buffer);
        return capacityLongs;
    }

    /**
     * Leaves no global state behind: every binding point this class knows is cleared, so
     * a later dispatch on this thread does not see stale bindings.
     */
    private static void unbind() {
        // Walks binding points 0 through 4 inclusive, which covers all five indices declared
        // above, including the void binding.
        for (int binding = BINDING_DATA; binding <= BINDING_VOID; binding++) {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, 0);
        }
        // Also clears the generic SSBO target that upload, ensureBuffers and the readbacks leave
        // bound.
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        GL20.glUseProgram(0);
    }

    /** Nanoseconds the last dispatch spent, per its own {@code GL_TIME_ELAPSED} query. */
    public long lastKernelNanos() {
        return lastKernelNanos;
    }

    /** The pending GL error, for locating a buffer-binding failure. */
    public static int lastError() {
        // glGetError returns the current error flag and resets it, so each call reports an error
        // at most once.
        return GL11.glGetError();
    }

    @Override
    public void close() {
        // The query is deleted on its own because cull creates it separately from the buffers, and
        // it may not exist yet.
        if (timerQuery != 0) {
            GL15.glDeleteQueries(timerQuery);
            timerQuery = 0;
        }
        // All five names are deleted together; GL ignores a name of 0, so a buffer that was never
        // generated is harmless here.
        if (dataBuffer != 0) {
            GL15.glDeleteBuffers(dataBuffer);
            GL15.glDeleteBuffers(neighbourBuffer);
            GL15.glDeleteBuffers(quadBuffer);
            GL15.glDeleteBuffers(countBuffer);
            GL15.glDeleteBuffers(voidBuffer);
            dataBuffer = 0;
            // Zeroing the capacities means that any later upload would reallocate from scratch
            // rather than trust sizes of deleted buffers.
            dataCapacityLongs = 0;
            neighbourCapacityLongs = 0;
            quadCapacity = 0;
        }
        // The program is closed last, after every buffer and query it used has been released.
        program.close();
    }
}
