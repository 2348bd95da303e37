package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * One pending GPU cull batch.
 *
 * <p>Owns its own pair of buffers and its own completion fence, so a readback reads out of the
 * buffers its own batch wrote.
 */
final class AsyncCullBatch {

    /**
     * Buffer names are created in the constructor, so a GL context must be current when a batch is
     * built.
     */
    private final int quadBuffer;
    private final int countBuffer;

    private long fence;
    private long pos;
    private int quadCapacity;
    /**
     * Set by begin() and cleared only when tryCollect() sees the fence signalled.
     */
    private boolean busy;

    AsyncCullBatch() {
        this.quadBuffer = GL15.glGenBuffers();
        this.countBuffer = GL15.glGenBuffers();
    }

    boolean isBusy() {
        return busy;
    }

    long pos() {
        return pos;
    }

    /**
     * Sets the buffers up for a new batch and binds them: grows the quad buffer if needed, zeroes
     * the counters, and binds the quad and counter buffers to storage bindings 2 and 3.
     */
    void begin(long pos, int wantedQuads) {
        this.pos = pos;
        this.busy = true;

        // Capacity only grows. glBufferData reallocates and drops old contents, and the size is
        // quads * 8 uints * 4 bytes, so 100 quads take 3200 bytes.
        if (wantedQuads > quadCapacity) {
            this.quadCapacity = wantedQuads;
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, quadBuffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) quadCapacity * DhDataFormat.QUAD_UINTS * 4, GL15.GL_DYNAMIC_READ);
        }

        // Two counters: index 0 is the emitted quad count and index 1 the overflow flag. They are
        // re-uploaded as zero for each batch.
        IntBuffer zero = MemoryUtil.memAllocInt(2);
        try {
            zero.put(0, 0).put(1, 0);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, zero, GL15.GL_DYNAMIC_READ);
        } finally {
            MemoryUtil.memFree(zero);
        }

        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, SectionCuller.BINDING_QUADS, quadBuffer);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, SectionCuller.BINDING_COUNTS, countBuffer);
    }

    int capacity() {
        return quadCapacity;
    }

    void markDispatched() {
        // The fence covers only commands issued before it, so call this after the dispatch.
        // Without it, tryCollect() keeps returning null and the batch stays busy.
        fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    }

    /**
     * The emitted quads, or {@code null} if the batch has not finished yet, overflowed, or emitted
     * nothing. Never blocks.
     */
    int[] tryCollect() {
        if (!busy || fence == 0L) return null;

        // A zero timeout polls the fence, so this never waits.
        int status = GL32.glClientWaitSync(fence, 0, 0L);
        if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
            return null;
        }

        // The fence is released and busy cleared before the readback, so the batch is free again
        // even when the result is null.
        GL32.glDeleteSync(fence);
        fence = 0L;
        busy = false;

        IntBuffer counter = MemoryUtil.memAllocInt(2);
        try {
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, countBuffer);
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, counter);

            int quadCount = counter.get(0);
            int overflow = counter.get(1);

            if (overflow > 0 || quadCount <= 0) {
                return null;
            }

            // This reads quadCount * 8 ints from the start of the quad buffer, so 10 quads give 80
            // ints.
            IntBuffer quads = MemoryUtil.memAllocInt(quadCount * DhDataFormat.QUAD_UINTS);
            try {
                GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, quadBuffer);
                GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, quads);

                int[] out = new int[quads.capacity()];
                quads.get(out);
                return out;
            } finally {
                MemoryUtil.memFree(quads);
            }
        } finally {
            MemoryUtil.memFree(counter);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        }
    }

    /**
     * Needs the GL context current. A fence still pending is deleted along with the buffers.
     */
    void close() {
        if (fence != 0L) {
            GL32.glDeleteSync(fence);
            fence = 0L;
        }
        GL15.glDeleteBuffers(quadBuffer);
        GL15.glDeleteBuffers(countBuffer);
    }
}
