// The start: the stand-in Minecraft client's render thread, with a window and a current OpenGL context, for the GPU job.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.blaze3d.systems.RenderSystem;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import mobius.seedrenderer.gpu.GlCapabilities;
import mobius.seedrenderer.gpu.GpuMeshQueue;
import mobius.seedrenderer.gpu.GpuSelfTest;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * What Minecraft's client makes for the GPU job: a hidden GLFW window asking for OpenGL 3.2 core, forward-compatible,
 * its context current on a render thread of its own (then GL.createCapabilities(), then RenderSystem's render-thread
 * mark), and client ticks (END_CLIENT_TICK) run on that thread.
 */
public final class RenderThread implements AutoCloseable {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true); // a context that could not be made leaves it idle: the start still ends
        return thread;
    });
    private long window;
    /** GL_VERSION and GL_RENDERER of the context. */
    public String version;

    private RenderThread() {
    }

    public static RenderThread open() {
        RenderThread render = new RenderThread();
        render.run(() -> {
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            render.window = GLFW.glfwCreateWindow(640, 480, "Minecraft", 0L, 0L);
            if (render.window == 0L) throw new IllegalStateException("GLFW made no OpenGL 3.2 core context");
            GLFW.glfwMakeContextCurrent(render.window);
            GL.createCapabilities();
            RenderSystem.initRenderThread();
            render.version = GL11.glGetString(GL11.GL_VERSION) + ", " + GL11.glGetString(GL11.GL_RENDERER);
        });
        return render;
    }

    /** One client tick, on the render thread. */
    public void tick() {
        run(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance()));
    }

    public void run(Runnable task) {
        try {
            thread.submit(task).get();
        } catch (InterruptedException | ExecutionException failed) {
            throw new IllegalStateException(failed.getCause() != null ? failed.getCause() : failed);
        }
    }

    @Override
    public void close() {
        run(() -> {
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        });
        thread.shutdown();
    }

    /** The Overworld's sections at the smallest detail the host got, as DH's render sources, by position. */
    public static Map<Long, ColumnRenderSource> renderSources(Host host) {
        List<Host.Section> sections = host.sections.get(Level.OVERWORLD);
        Map<Long, ColumnRenderSource> out = new HashMap<>();
        for (Host.Section section : sections) {
            if (section.dataDetail() == sections.get(0).dataDetail()) {
                out.put(section.pos(), FullDataToRenderDataTransformer.transformFullDataToRenderSource(section.data(), null));
            }
        }
        return out;
    }

    /** The section's neighbours in DH's render sources, north, south, west, east; null where absent. */
    public static ColumnRenderSource[] adjacent(Map<Long, ColumnRenderSource> sources, long pos) {
        ColumnRenderSource[] adjacent = new ColumnRenderSource[4];
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) adjacent[side.compassIndex] = sources.get(DhSectionPos.getAdjacentPos(pos, side));
        return adjacent;
    }

    /** Meshes a section through DH's builder; the side quads (north, south, west, east) it got. */
    public static int sideQuads(Map<Long, ColumnRenderSource> sources, long pos) {
        LodQuadBuilder builder = new LodQuadBuilder();
        ColumnRenderBufferBuilder.makeLodRenderData(builder, sources.get(pos), adjacent(sources, pos));
        int sides = 0;
        for (EDhDirection side : EDhDirection.CARDINAL_COMPASS) sides += builder.getQuadCount(side);
        return sides;
    }

    /**
     * The start's GPU part: the client's context and ticks (the self-test runs on the first), then the Overworld's
     * sections meshed through DH's builder; with gpuRender they are meshed again once the GPU has culled them, and
     * with gpuTrial fifty builds go to the trial, ten ticks apart.
     */
    public static void show(Host host, PrintStream out) throws Exception {
        boolean render = Probes.on("gpuRender");
        boolean trial = Probes.on("gpuTrial");
        out.println();
        RenderThread opened;
        try {
            opened = open();
        } catch (IllegalStateException failed) {
            out.println("== client render thread: none, " + failed.getCause().getMessage() + "; the GPU part is skipped");
            return;
        }
        try (RenderThread client = opened) {
            out.println("== client render thread: OpenGL " + client.version);
            for (int tick = 0; tick < 3; tick++) client.tick();
            out.println("GPU self-test: " + (GpuSelfTest.result() == null ? "not run" : GpuSelfTest.result() ? "passed" : "failed")
                    + "; " + (GlCapabilities.computeAvailable() ? "compute shaders" : "no compute shaders"));
            Map<Long, ColumnRenderSource> sources = renderSources(host);
            List<Long> positions = new ArrayList<>(sources.keySet());
            positions.sort(Long::compare);
            Map<Long, Integer> cpu = new HashMap<>();
            for (long pos : positions) cpu.put(pos, sideQuads(sources, pos));
            if (render) {
                for (int tick = 0; tick < 10; tick++) {
                    client.tick();
                    Thread.sleep(20);
                }
            }
            for (long pos : positions) {
                long served = GpuMeshQueue.served();
                int sides = sideQuads(sources, pos);
                boolean fromGpu = GpuMeshQueue.served() > served;
                ColumnRenderSource source = sources.get(pos);
                out.printf("section x %d z %d (detail %d, %d slices, %d neighbours): side quads %d on the CPU, %s%n",
                        DhSectionPos.getX(pos) << source.dataDetail + 6, DhSectionPos.getZ(pos) << source.dataDetail + 6,
                        source.dataDetail, source.verticalSize, java.util.Arrays.stream(adjacent(sources, pos)).filter(s -> s != null).count(),
                        cpu.get(pos), fromGpu ? sides + " culled on the GPU" : "not from the GPU");
            }
            if (trial) {
                for (int build = 0; build < 50; build++) {
                    sideQuads(sources, positions.get(build % positions.size()));
                    for (int tick = 0; tick < 10; tick++) client.tick();
                }
                out.println("GPU trial: 50 builds offered, its reports are the [gputrial] lines");
            }
        }
    }
}
