package mobius.seedrenderer.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Everything the GPU mesher does that has to run on the render thread.
 */
public final class SeedGenGpu {

    private static volatile boolean checked;

    private SeedGenGpu() {}

    /**
     * Render-thread work for the frame's tick, cheap once the checks below have passed.
     *
     * <p>The self-test runs once, on the first tick seen on the render thread, and only if
     * GL capabilities are known by then.
     */
    public static void tick() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        if (!checked) {
            // The flag is set before the capability check, so if GL capabilities are still unknown
            // on this first tick, the self-test is never retried.
            checked = true;
            if (GlCapabilities.get() != null) {
                GpuSelfTest.runOnce();
            }
        }
        if (!GlCapabilities.openGlUsable()) {
            return;
        }
        GpuMeshTrial.runPending();
        GpuMeshQueue.drain();
    }

    /**
     * Whether the GPU mesher may be used at all -- a compute capability <em>and</em> a real
     * self-test result, never one instead of the other.
     */
    public static boolean meshingAvailable() {
        // A self-test that has not produced a result counts as unavailable.
        return GlCapabilities.computeAvailable() && Boolean.TRUE.equals(GpuSelfTest.result());
    }
}
