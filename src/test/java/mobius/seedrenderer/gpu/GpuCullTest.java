package mobius.seedrenderer.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.systems.RenderSystem;

import mobius.seedrenderer.start.Lods;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import standin.RenderThread;

/**
 * Job 18 through the start, on the stand-in client's OpenGL context (a display is needed: the tests run under
 * xvfb-run). The switches are read as the mixins load, so each run is a JVM of its own.
 */
class GpuCullTest {
    /** The start's example in a JVM of its own with a switch; its output. */
    static String start(String flag) throws Exception {
        String[] run = Lods.runStart(flag, "", "12345", "0", "0");
        // A nonzero exit fails the test with the run's output as the message.
        assertEquals("0", run[0], run[1]);
        return run[1];
    }

    /** A render thread with no OpenGL context: the one self-test chance passes by, the GPU mesher stays off, nothing throws. */
    @Test
    void noContextKeepsTheCpuMesher() {
        // This marks the thread as the render thread while no context is current, so tick's one
        // self-test chance finds none.
        RenderSystem.initRenderThread();
        SeedGenGpu.tick();
        // A null result means the self-test never ran.
        assertNull(GpuSelfTest.result());
        assertFalse(SeedGenGpu.meshingAvailable() || GpuMeshQueue.canQueue());
    }

    /** The self-test passes on the client's context; with gpuRender every section's side quads come from the GPU, as many as the CPU made. */
    @Test
    void gpuRenderReplacesTheCpuSides() throws Exception {
        String out = start("-Dseedrenderer.gpuRender=true");
        assertTrue(out.contains("SeedGen GPU: compute self-test passed") && out.contains("GPU self-test: passed; compute shaders"), out);
        assertTrue(out.contains("SeedGen GPU: culling shader compiled, replacing side faces"), out);
        // Group 2 is a section's CPU side-quad count and group 3 the rest of its line. The rest
        // must name the same count culled on the GPU.
        Matcher section = Pattern.compile("(\\d) neighbours\\): side quads (\\d+) on the CPU, (.*)").matcher(out);
        int sections = 0;
        while (section.find()) {
            sections++;
            assertEquals(section.group(2) + " culled on the GPU", section.group(3), section.group());
        }
        assertEquals(9, sections, out);
        assertTrue(out.contains("4 neighbours): side quads"), out);
    }

    /** With gpuTrial the trial culls DH's captured sections and reports them quad for quad like DH's own. */
    @Test
    void gpuTrialReports() throws Exception {
        String out = start("-Dseedrenderer.gpuTrial=true");
        assertTrue(out.contains("[gputrial] 50 sections") && out.contains("exact count matches 50/50"), out);
        // The pattern [1-9]\d* requires a nonzero match count, so a trial that compared nothing
        // cannot pass.
        assertTrue(Pattern.compile("SIDE GEOMETRY: matched [1-9]\\d* \\| extra 0 \\| missing 0 \\| agreement 100.0%").matcher(out).find(), out);
        assertTrue(out.contains("| mean delta 0") && out.contains("array size vs index assumption: ok 50 bad 0"), out);
        // With gpuTrial alone the CPU still makes the side quads, and no section reports GPU
        // culling.
        assertTrue(out.contains("4 neighbours): side quads") && !out.contains("culled on the GPU"), out);
    }

    /** Answers nobody takes leave the queue room: past 256 culled sections a further one is still queued and answered. */
    @Test
    void untakenAnswersLeaveRoom() throws Exception {
        // Runs this class's main in a JVM of its own with gpuRender on.
        String[] run = Lods.runJava(List.of("-Dseedrenderer.gpuRender=true"), "", GpuCullTest.class.getName());
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("section 300: waiting true, 4 quads"), run[1]);
    }

    /** In a JVM of its own: 300 one-column sections culled on the client's context and never taken, then one more. */
    public static void main(String[] args) {
        long[] data = new long[64 * 64];
        data[0] = 64L << DhDataFormat.HEIGHT_SHIFT | 15 | 0xFFL << 56; // an opaque column 64 high, sky light 15
        try (RenderThread client = RenderThread.open()) {
            client.run(() -> {
                SeedGenGpu.tick();
                // Positions 0 to 300 inclusive make 301 sections, past the 256 the queue would
                // otherwise be limited to.
                for (long pos = 0; pos <= 300; pos++) {
                    GpuMeshQueue.queue(pos, data, 1, 0, new long[0], new int[] {-1, -1, -1, -1}, new int[4]);
                    // This is read right after queueing, before any drain, so for section 300 it
                    // shows the queue still took it.
                    boolean waiting = GpuMeshQueue.alreadyWaiting(pos);
                    GpuMeshQueue.drain();
                    // The first drain submits the work and glFinish waits for the GPU. The second
                    // drain then collects the answers, which stay in the queue since only section
                    // 300's is taken.
                    GL11.glFinish();
                    GpuMeshQueue.drain();
                    if (pos == 300) {
                        int[] quads = GpuMeshQueue.takeReady(pos);
                        // The division assumes eight ints a quad. A null answer counts as 0 quads.
                        System.out.println("section 300: waiting " + waiting + ", " + (quads == null ? 0 : quads.length / 8) + " quads");
                    }
                }
            });
        }
    }
}
