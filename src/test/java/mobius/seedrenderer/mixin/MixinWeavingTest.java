/*
 * Starts one Host before all tests, with extended distance, BALANCED throughput and a queue scale
 * of 3, and checks on the woven Distant Horizons classes what the mixins change. In turn it checks
 * which mixins were applied, that the retrieval queue and render budget are scaled, that the quad
 * tree grows and shrinks with the extended-distance setting, that an empty section is drawn from
 * its stored parent, and that unloading unbinds the generators. Tests share the static host and
 * client level module, and any setting a test turns off is set back before it ends. The unload
 * test carries the highest order so it runs after the rest, since it stops hosts and clears state
 * the others read.
 */
package mobius.seedrenderer.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLBuffer;
import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.CompleteSectionCache;
import mobius.seedrenderer.dh.ExtendedRenderDistance;
import mobius.seedrenderer.dh.ScaledLodBuffer;
import mobius.seedrenderer.dh.SeedWorldGenerator;
import mobius.seedrenderer.dh.ThroughputLimits;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.launch.MixinAgent;

import standin.Host;
import standin.MixinReport;

/** Jobs 9, 10, 11, 14 and 15 through the start, with the agent weaving the DH stand-in (surefire's argLine). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MixinWeavingTest {
    /**
     * 1 << 20 is 1048576 chunks; it is configured as the extended distance and expected back as
     * Distant Horizons' chunk render distance.
     */
    static final int FAR = 1 << 20;
    static Host host;
    static ClientLevelModule client;

    @BeforeAll
    static void start() throws Exception {
        // Set before the host starts; the queue test expects the factor 3 that this property
        // gives.
        System.setProperty("seedrenderer.queueScale", "3");
        host = Host.start(Host.Options.of(7, 0, 0).details(0, 0, 2, 12).config("throughput", "BALANCED")
                .config("extendedDistance", true).config("extendedDistanceChunks", FAR));
        client = host.clientLevels.get(Level.OVERWORLD);
    }

    static boolean applied(String mixin) {
        // The plugin records each mixin it applies as the system property "seedrenderer.applied."
        // plus the mixin's name, set to "true".
        return "true".equals(System.getProperty("seedrenderer.applied." + mixin));
    }

    /** Job 15: what fits is applied and recorded; what a switch that is off brings in is not. */
    @Test
    void pluginChoseTheMixins() {
        for (String mixin : List.of("RetrievalQueueLimitMixin", "RenderThreadBudgetMixin", "ExtendedLodTreeMixin", "ExtendedLodShaderMixin",
                "ExtendedLodMeshMixin", "ExtendedLodStampMixin", "ExtendedLodBindMixin", "StandInTerrainMixin", "WorldGeneratorInjectorAccessor",
                "ExtendedLodBlazeShaderMixin"))
            assertTrue(MixinAgent.APPLIED.contains(mixin), mixin);
        for (String mixin : List.of("RenderSectionProbeMixin", "WorldGenerationQueueMixin", "ExtendedLodProbeMixin", "SkipCpuSideQuadMixin"))
            assertFalse(MixinAgent.APPLIED.contains(mixin), mixin);
        // substring(21) strips the 21-character prefix "seedrenderer.applied."; together with the
        // next check, the properties and MixinAgent.APPLIED must agree both ways.
        System.getProperties().stringPropertyNames().stream().filter(p -> p.startsWith("seedrenderer.applied."))
                .forEach(p -> assertTrue(MixinAgent.APPLIED.contains(p.substring(21)), p));
        MixinAgent.APPLIED.forEach(mixin -> assertTrue(applied(mixin), mixin));
    }

    /** Job 11: the 20 per thread of the retrieval queue by the property (3), the 1000 ms of the render budget by the preset (BALANCED, 4). */
    @Test
    void queueAndBudgetAreScaled() {
        assertEquals(4, ThroughputLimits.RENDER_BUDGET_SCALE);
        // Distant Horizons' 20 per thread times the scale 3: with 4 threads, for example, the cap
        // is 240.
        int cap = GeneratedFullDataSourceProvider.threadCount * 20 * 3;
        assertEquals(cap, GeneratedFullDataSourceProvider.getMaxRetrievalQueueCount());
        client.dataProvider.retrievalsInFlight.set(cap - 1);
        // One below the cap may still queue, and at the cap queuing is refused.
        assertTrue(client.dataProvider.canQueueRetrievalNow(true));
        client.dataProvider.retrievalsInFlight.set(cap);
        assertFalse(client.dataProvider.canQueueRetrievalNow(true));
        // Reset so later tests that retrieve data are not blocked by the raised count.
        client.dataProvider.retrievalsInFlight.set(0);

        // 100 ms a frame unscaled: two 60 ms tasks; 400 ms scaled: all five.
        RenderThreadTaskHandler handler = RenderThreadTaskHandler.INSTANCE;
        // 10 frames a second gives 100 ms a frame, which the scale of 4 makes 400 ms.
        handler.targetFps = 10;
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 5; i++)
            handler.queueRunningOnRenderThread(() -> {
                // An interrupted sleep still counts its task as run.
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ignored) {
                }
                ran.incrementAndGet();
            });
        // Runs the queued tasks on this thread; all five must finish in this single call.
        handler.runRenderThreadTasks();
        assertEquals(5, ran.get());
    }

    /**
     * The tree's root detail, its detail ceiling, and the chunk distance Distant Horizons reads
     * from its config.
     */
    static void assertTree(int root, int ceiling, int chunks) {
        assertEquals(root, MixinReport.rootDetail(client.quadTree));
        assertEquals(ceiling, MixinReport.ceiling(client.quadTree));
        assertEquals(chunks, DhApiConfig.INSTANCE.chunkRenderDistance.getValue());
    }

    /** Job 9: the hosted level load raised the tree and DH's distance; the coarse mesh is clamped and scaled; turning it off restores. */
    @Test
    void extendedDistanceRaisesTheTree() throws Exception {
        assertTree(18, 18, FAR);
        assertTrue(GlShader.loadFile("assets/distanthorizons/shaders/terrain/gl/vert.vert", false).contains("uniform float uSgLodScale;"));
        // Renders the section at detail 12. Its column width of 512 times the scale of 8 is 4096,
        // which is 2 to the 12th; at detail 0 the width of 1 times the scale of 1 is 2 to the 0th.
        LodBufferContainer coarse = client.render(MixinReport.at(host, 12)).get(0);
        GLVertexBuffer buffer = (GLVertexBuffer) coarse.vboOpaqueWrappers[0];
        assertEquals(512, MixinReport.meshColumnWidth(buffer));
        assertEquals(8f, ((ScaledLodBuffer) buffer).seedgen$lodScale());
        // After drawing, the last opaque buffer is the one left bound.
        assertSame(coarse.vboOpaqueWrappers[coarse.vboOpaqueWrappers.length - 1], GLBuffer.bound);
        LodBufferContainer fine = client.render(MixinReport.at(host, 0)).get(0);
        assertEquals(1, MixinReport.meshColumnWidth((GLVertexBuffer) fine.vboOpaqueWrappers[0]));
        assertEquals(1f, ((ScaledLodBuffer) fine.vboOpaqueWrappers[0]).seedgen$lodScale());

        // DH's own 256 chunks: a tree 8192 blocks wide, root detail 7.
        SeedGenConfig.get().extendedDistance = false;
        // Applies the setting at once; the API value then has no override, so Distant Horizons
        // falls back to its own distance.
        ExtendedRenderDistance.onSettingChanged();
        assertTree(7, 14, 256);
        assertNull(DhApiConfig.INSTANCE.chunkRenderDistance.getApiValue());
        SeedGenConfig.get().extendedDistance = true;
        ExtendedRenderDistance.onSettingChanged();
        assertTree(18, 18, FAR);
        SeedGenConfig.get().extendedDistance = false;
        // A second route back: a level load with the setting off also restores Distant Horizons'
        // own tree, here fired for the End's level.
        DhApiEventRegister.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(host.levels.get(Level.END))));
        assertTree(7, 14, 256);
        // Turned back on for the tests that follow.
        SeedGenConfig.get().extendedDistance = true;
    }

    /** Job 10: a section DH holds nothing for is drawn from its stored parent, each parent column over 2 x 2; the generator wrote with applyToChildren off. */
    @Test
    void gapColumnsAreFilledFromAStoredAncestor() {
        // A detail 1 section with no stored data, and its detail 2 parent.
        long gap = MixinReport.at(host, 1), parent = DhSectionPos.getParentPos(gap);
        assertEquals(0, MixinReport.columns(Arrays.asList(client.dataProvider.get(gap).dataPoints)));
        assertFalse(client.render(gap).isEmpty());
        ColumnRenderSource drawn = client.quadTree.getValue(gap).getRenderSourceForPos(gap, null);
        FullDataSourceV2 stored = client.dataProvider.get(parent);
        // The child's parity picks the parent quadrant: an odd x gives an offset of 32, so each
        // child covers half of the parent's 64 columns on each axis.
        int offX = (DhSectionPos.getX(gap) & 1) * 32, offZ = (DhSectionPos.getZ(gap) & 1) * 32;
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                // x / 2 spreads each parent column over 2 by 2 child columns: child x = 5 in an
                // odd section reads parent column 32 + 2 = 34.
                var from = stored.dataPoints[(offX + x / 2) * 64 + offZ + z / 2];
                var to = drawn.columns[x * 64 + z];
                assertEquals(from.size(), to.size());
                assertTrue(from.size() > 0);
                // Only the first data point of each column is compared by height and bottom.
                assertEquals(FullDataPointUtil.getHeight(from.getLong(0)), FullDataPointUtil.getHeight(to.getLong(0)));
                assertEquals(FullDataPointUtil.getBottomY(from.getLong(0)), FullDataPointUtil.getBottomY(to.getLong(0)));
            }
        }
        // Both the detail 0 section and the parent were stored with applyToChildren off.
        assertFalse(client.dataProvider.repo.get(MixinReport.at(host, 0)).applyToChildren);
        assertFalse(client.dataProvider.repo.get(parent).applyToChildren);
    }

    /** Job 14: standing down from a level unbinds ours; DH's world unload resets the caches and unbinds and closes the rest. */
    @Test
    @Order(Integer.MAX_VALUE)
    void unloadAndStandDownUnbind() throws Exception {
        // Read before the second host starts; checked at the end for any generator of ours left
        // bound.
        var byLevel = WorldGeneratorInjector.INSTANCE.worldGeneratorByLevelWrapper;
        // A second host, separate from the shared one, which this test unloads.
        Host world = Host.start(Host.Options.of(9, 0, 0).details(0, 0));
        assertTrue(world.generator(Level.NETHER) instanceof SeedWorldGenerator);
        // Off only while the Nether's level load fires, so the Nether alone stands down and the
        // Overworld stays bound.
        SeedGenConfig.get().enabled = false;
        DhApiEventRegister.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(world.levels.get(Level.NETHER))));
        SeedGenConfig.get().enabled = true;
        assertNull(world.generator(Level.NETHER));
        assertTrue(world.generator(Level.OVERWORLD) instanceof SeedWorldGenerator);

        long pos = MixinReport.at(world, 0);
        // Records one section so the cache holds something for stopping the world to clear.
        CompleteSectionCache.recordIfComplete(pos, world.clientLevels.get(Level.OVERWORLD).dataProvider.get(pos).columnGenerationSteps);
        assertTrue(CompleteSectionCache.size() > 0);
        world.stop();
        assertEquals(0, CompleteSectionCache.size());
        assertTrue(byLevel.values().stream().noneMatch(i -> i.get(IDhApiWorldGenerator.class) instanceof SeedWorldGenerator));
        assertNull(world.generator(Level.OVERWORLD));
        // The shared host's Overworld generator is unbound as well, which is why this test runs
        // last.
        assertNull(host.generator(Level.OVERWORLD));
    }
}
