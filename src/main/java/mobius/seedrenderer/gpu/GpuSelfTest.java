package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * Smoke test for the whole compute path: compile a program, run it, read the result back.
 *
 * The program squares every element of a buffer. Squaring is used rather than a copy because a copy
 * passes for an unwritten buffer as easily as for a working one.
 */
public final class GpuSelfTest {

    /**
     * Must be a multiple of GROUP_SIZE: 4096 / 64 = 64 groups reach every element.
     */
    private static final int ELEMENTS = 4096;
    /**
     * Must equal local_size_x in SOURCE, or the dispatch covers the wrong number of elements.
     */
    private static final int GROUP_SIZE = 64;

    private static final String SOURCE = """
        #version 430
        layout(local_size_x = 64) in;
        layout(std430, binding = 0) buffer Values {
            int values[];
        };
        void main() {
            uint i = gl_GlobalInvocationID.x;
            if (i >= values.length()) return;
            values[i] = values[i] * values[i];
        }
        """;

    /**
     * Null, then the outcome. Volatile so the unlocked check in runOnce sees a result set on
     * another thread.
     */
    private static volatile Boolean passed;

    private GpuSelfTest() {}

    /** Null until the first attempt. */
    public static Boolean result() {
        return passed;
    }

    /**
     * Run the test, once.
     *
     * <p>Must be called on the thread that owns the GL context.
     */
    public static boolean runOnce() {
        if (passed != null) return passed;

        synchronized (GpuSelfTest.class) {
            if (passed != null) return passed;
            passed = run();
            SeedRenderer.LOGGER.info("SeedGen GPU: compute self-test {}",
                passed ? "passed — GPU meshing path is available" : "failed — staying on Distant Horizons' CPU mesher");
            return passed;
        }
    }

    private static boolean run() {
        // Compute shaders need the compute tier; anything less simply fails the test.
        GlCapabilities caps = GlCapabilities.get();
        // A null capability record fails the test as well.
        if (caps == null || caps.tier != GlCapabilities.Tier.COMPUTE) return false;

        ComputeProgram program = ComputeProgram.compile("seedgen/selftest", SOURCE);
        if (program == null) return false;

        int buffer = 0;
        IntBuffer staging = null;
        try {
            staging = MemoryUtil.memAllocInt(ELEMENTS);
            // The largest input is 4095, whose square 16,769,025 fits in an int, so every expected
            // value is exact.
            for (int i = 0; i < ELEMENTS; i++) staging.put(i, i);

            buffer = GL15.glGenBuffers();
            // Index 0 matches binding = 0 in SOURCE. The plain bind below is what glBufferData and
            // glGetBufferSubData act on.
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, buffer);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, staging, GL15.GL_DYNAMIC_DRAW);

            program.use();
            program.dispatch(ELEMENTS / GROUP_SIZE, 1, 1);

            // Read back what the GPU wrote.
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, staging);

            for (int i = 0; i < ELEMENTS; i++) {
                int expected = i * i;
                int actual = staging.get(i);
                if (actual != expected) {
                    SeedRenderer.LOGGER.warn(
                        "SeedGen GPU: self-test mismatch at {} — expected {}, got {}", i, expected, actual);
                    // Stops at the first mismatch, so only one bad element is logged.
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // A failure here fails the test rather than the game.
            SeedRenderer.LOGGER.warn("SeedGen GPU: compute self-test threw", t);
            return false;
        } finally {
            // Unbinds on every return path so later GL code does not inherit this buffer or
            // program.
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, 0);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
            GL20.glUseProgram(0);
            if (buffer != 0) GL15.glDeleteBuffers(buffer);
            if (staging != null) MemoryUtil.memFree(staging);
            program.close();
        }
    }
}
