package mobius.seedrenderer.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import mobius.seedrenderer.dh.ExtendedLod;
import mobius.seedrenderer.dh.ScaledLodBuffer;
import mobius.seedrenderer.dh.ThroughputLimits;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.mixin.dh.LodQuadTreeAccessor;
import mobius.seedrenderer.mixin.dh.WorldGeneratorInjectorAccessor;
import mobius.seedrenderer.platform.Services;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run with the Mixin stand-in's agent (surefire's argLine): the DH stand-in classes below are woven. */
class MixinWeavingTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void install() {
        System.setProperty("fabric.gameDir", gameDir.toString());
        System.setProperty("seedrenderer.queueScale", "3");
        System.setProperty("seedrenderer.renderBudgetScale", "500");
        Services.install(new FabricPlatform());
    }

    static boolean applied(String mixin) {
        return "true".equals(System.getProperty("seedrenderer.applied." + mixin));
    }

    /** Job 15: the plugin took what fits, and left out what needs an absent partner or a switch that is off. */
    @Test
    void pluginChoseTheMixins() {
        for (String mixin : new String[] {"RetrievalQueueLimitMixin", "RetrievalQueueDepthMixin", "RenderThreadBudgetMixin",
                "ExtendedLodTreeMixin", "ExtendedLodShaderMixin", "ExtendedLodMeshMixin", "StandInTerrainMixin",
                "LodQuadTreeAccessor", "WorldGeneratorInjectorAccessor", "ExtendedLodBlazeShaderMixin"})
            assertTrue(applied(mixin), mixin);
        for (String mixin : new String[] {"ReloadCoalesceMixin", "RepoWriteInvalidationMixin", "WorldGenerationQueueMixin",
                "SkipCpuSideQuadMixin", "RenderSectionProbeMixin"})
            assertFalse(applied(mixin), mixin);
    }

    /** Job 11: the 20 per thread of the retrieval queue and the 1000 ms of the render budget are scaled. */
    @Test
    void queueAndBudgetAreScaled() {
        assertEquals(3, ThroughputLimits.QUEUE_SCALE);
        int threads = GeneratedFullDataSourceProvider.threadCount;
        assertEquals(threads * 20 * 3, GeneratedFullDataSourceProvider.getMaxRetrievalQueueCount());
        GeneratedFullDataSourceProvider provider = new GeneratedFullDataSourceProvider(null);
        provider.retrievalsInFlight.set(threads * 20 * 3 - 1);
        assertTrue(provider.canQueueRetrievalNow(true));
        provider.retrievalsInFlight.set(threads * 20 * 3);
        assertFalse(provider.canQueueRetrievalNow(true));

        // 1 ms a frame unscaled; 500 ms scaled, enough for all five 10 ms tasks.
        RenderThreadTaskHandler handler = new RenderThreadTaskHandler();
        handler.targetFps = 1000;
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 5; i++)
            handler.queueRunningOnRenderThread(() -> {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                ran.incrementAndGet();
            });
        handler.runRenderThreadTasks();
        assertEquals(5, ran.get());
    }

    /** Job 9: extended distance raises the tree's root and ceiling levels to 18, rewrites the shader, clamps the mesh. */
    @Test
    void extendedDistanceRaisesTheTree() throws Exception {
        LodQuadTree tree = new LodQuadTree(1 << 26, 256, 2);
        assertEquals(8, rootLevel(tree));
        assertEquals(14, tree.calcDetailLevelFromDistance(1e15, (byte) 0));

        ExtendedLod.refresh(6000);
        tree.updateDetailLevelVariables();
        assertEquals(18, rootLevel(tree));
        assertEquals(18, tree.calcDetailLevelFromDistance(1e15, (byte) 0));
        assertTrue(GlShader.loadFile("assets/distanthorizons/shaders/terrain/gl/vert.vert", false).contains("uSgLodScale"));
        IntArrayList coarse = new IntArrayList(), nine = new IntArrayList();
        ColumnRenderBufferBuilder.addRenderDataPointToBuilder((byte) 12, 1, 1, 0L, coarse);
        ColumnRenderBufferBuilder.addRenderDataPointToBuilder((byte) 9, 1, 1, 0L, nine);
        assertEquals(nine, coarse);
        assertEquals(1f, ((ScaledLodBuffer) new GLVertexBuffer(null)).seedgen$lodScale());

        ExtendedLod.refresh(0);
        tree.updateDetailLevelVariables();
        assertEquals(8, rootLevel(tree));
        assertEquals(14, tree.calcDetailLevelFromDistance(1e15, (byte) 0));
    }

    static byte rootLevel(LodQuadTree tree) throws Exception {
        var field = LodQuadTree.class.getDeclaredField("minRootRenderDetailLevel");
        field.setAccessible(true);
        return field.getByte(tree);
    }

    /** Job 14: the accessors are on their targets and hand out the targets' own fields. */
    @Test
    void accessorsReachTheFields() {
        WorldGeneratorInjector injector = WorldGeneratorInjector.INSTANCE;
        assertSame(injector.worldGeneratorByLevelWrapper, ((WorldGeneratorInjectorAccessor) injector).seedgen$generatorsByLevel());
        LodQuadTree tree = new LodQuadTree(1 << 12, 256, 2);
        tree.queuePosToReload(42L);
        assertEquals(42L, ((LodQuadTreeAccessor) tree).seedgen$sectionsToReload().peek());
        assertNull(System.getProperty("seedrenderer.applied.ReloadCoalesceMixin"));
    }
}
