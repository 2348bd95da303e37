package mobius.seedrenderer.gpu;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;

/**
 * What the current OpenGL context can do, probed once, lazily, by the first {@link #get()} that
 * finds a context current.
 *
 * <p>The dividing line that matters to this mod is compute shader support, and that is what gets
 * tested.
 */
public final class GlCapabilities {

    public enum Tier {
        /** No compute shaders. */
        CPU,
        /** OpenGL 4.3 or ARB_compute_shader. */
        COMPUTE,
    }

    /**
     * Volatile so the double-checked lock in get() publishes a fully built instance.
     */
    private static volatile GlCapabilities instance;

    public final String vendor;
    public final String renderer;
    public final String version;
    public final boolean computeShaders;

    public final int maxWorkGroupInvocations;
    /**
     * Filled only when compute shaders are present; otherwise every entry stays zero.
     */
    public final int maxWorkGroupCount[] = new int[3];
    public final int maxWorkGroupSize[] = new int[3];
    public final int maxShaderStorageBlockSize;
    public final int maxComputeStorageBlocks;

    public final Tier tier;

    /**
     * Makes sure the no-context message is logged at most once.
     */
    private static volatile boolean saidNoContext;

    private GlCapabilities() {
        this.vendor = safeString(GL11.GL_VENDOR);
        this.renderer = safeString(GL11.GL_RENDERER);
        this.version = safeString(GL11.GL_VERSION);

        GLCapabilities caps = GL.getCapabilities();
        // Either core OpenGL 4.3 or the ARB extension counts as compute support.
        this.computeShaders = caps.OpenGL43 || caps.GL_ARB_compute_shader;

        if (computeShaders) {
            this.maxWorkGroupInvocations = GL11.glGetInteger(GL43.GL_MAX_COMPUTE_WORK_GROUP_INVOCATIONS);
            this.maxShaderStorageBlockSize = GL11.glGetInteger(GL43.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
            this.maxComputeStorageBlocks = GL11.glGetInteger(GL43.GL_MAX_COMPUTE_SHADER_STORAGE_BLOCKS);
            for (int axis = 0; axis < 3; axis++) {
                this.maxWorkGroupCount[axis] = GL30.glGetIntegeri(GL43.GL_MAX_COMPUTE_WORK_GROUP_COUNT, axis);
                this.maxWorkGroupSize[axis] = GL30.glGetIntegeri(GL43.GL_MAX_COMPUTE_WORK_GROUP_SIZE, axis);
            }
        } else {
            this.maxWorkGroupInvocations = 0;
            this.maxShaderStorageBlockSize = 0;
            this.maxComputeStorageBlocks = 0;
        }

        this.tier = this.computeShaders ? Tier.COMPUTE : Tier.CPU;
    }

    /**
     * Probes and returns the capabilities, or {@code null} when there is no context yet or the
     * probe fails.
     */
    public static GlCapabilities get() {
        // The volatile field is read once into a local and checked again under the lock, so only
        // one thread builds the instance.
        GlCapabilities local = instance;
        if (local == null) {
            synchronized (GlCapabilities.class) {
                local = instance;
                if (local == null) {
                    // Construction queries the context, so check for one first. The missing
                    // context is only logged once.
                    if (!contextCurrent()) {
                        if (!saidNoContext) {
                            saidNoContext = true;
                            SeedRenderer.LOGGER.info("SeedGen GPU: no OpenGL context on the render thread, so this is a renderer that does not use OpenGL. Distant terrain is still generated; the GPU mesher and the culler stay off.");
                        }
                        // Nothing is cached here, so a later call from a thread that has a context
                        // probes again.
                        return null;
                    }
                    try {
                        local = new GlCapabilities();
                    } catch (Throwable t) {
                        SeedRenderer.LOGGER.warn("Could not query GL capabilities; staying on the CPU mesher", t);
                        // A failed probe is not cached either. Each later call retries it and logs
                        // this warning again.
                        return null;
                    }
                    instance = local;
                    SeedRenderer.LOGGER.info("SeedGen GPU: {}", local.summary());
                }
            }
        }
        return local;
    }

    /**
     * True only while an OpenGL context with at least OpenGL 2.0 is current on the calling thread.
     */
    private static boolean contextCurrent() {
        // Asked first: GLFW answers without touching any GL entry point.
        if (windowHasNoGl()) return false;
        try {
            GLCapabilities caps = GL.getCapabilities();
            // getCapabilities can throw when no capabilities are set for this thread, and that
            // reads as no context.
            return caps != null && caps.OpenGL20;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when GLFW reports no current context. Looked up reflectively; any failure reads as false.
     */
    private static boolean windowHasNoGl() {
        try {
            // Looked up reflectively. If the GLFW class is missing, the answer is false and the
            // decision falls to the GL check.
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Object context = glfw.getMethod("glfwGetCurrentContext").invoke(null);
            return context instanceof Long address && address == 0L;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True once the capabilities have been probed, or while a context is current on this thread.
     */
    public static boolean openGlUsable() {
        // Once the probe has succeeded, this is true on any thread.
        return instance != null || contextCurrent();
    }

    /** True once the probe has found a context and compute shaders. */
    public static boolean computeAvailable() {
        GlCapabilities local = instance;
        return local != null && local.tier == Tier.COMPUTE;
    }

    public String summary() {
        if (!computeShaders) {
            return "tier=CPU (no compute shaders) | " + renderer + " | " + version;
        }
        return "tier=COMPUTE | " + renderer + " | " + version
                + " | maxInvocations=" + maxWorkGroupInvocations
                + " groupSize=" + maxWorkGroupSize[0] + "x" + maxWorkGroupSize[1] + "x" + maxWorkGroupSize[2]
                + " ssboBlocks=" + maxComputeStorageBlocks
                + " ssboMax=" + (maxShaderStorageBlockSize / (1024 * 1024)) + "MB";
    }

    private static String safeString(int name) {
        // A null from the driver is reported as "unknown" instead of failing the probe.
        String value = GL11.glGetString(name);
        return value == null ? "unknown" : value;
    }
}
