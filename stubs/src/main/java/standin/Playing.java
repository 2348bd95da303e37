// The start's part for jobs 11 and 12: DH's side of the throughput limits, and what DH does while the player plays.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.LongStream;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.wrappers.WrapperFactory;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.DelayedFullDataSourceSaveCache;
import com.seibel.distanthorizons.core.file.fullDatafile.GeneratedFullDataSourceProvider;
import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.RenderThreadTaskHandler;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import mobius.seedrenderer.dh.DurableSaveGuard;
import mobius.seedrenderer.dh.ReloadCoalescer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** After the LODs: one line of DH's storage and reloads while the player plays, one of DH's limits as its own (woven) methods give them. */
public final class Playing {
    /** How often the player's section and each neighbour are asked to reload. */
    static final int RELOADS = 3;
    /** The client's frames while the reloads are held: about 20 a second. */
    static final int FRAME_MS = 50;

    private Playing() {
    }

    public static void show(Host host) throws Exception {
        System.out.println(storage(host));
        System.out.println(limits(host));
    }

    /**
     * What DH does while the player plays in the Overworld: the player's chunk, made in full, changes, so DH writes its
     * columns into the player's section and fires its chunk-modified event, and saves the section again; the section and
     * its neighbours are drawn, asked a few times to reload and frames run until DH's tick has released them (30 s at
     * most); the section's generation steps are read twice; its east neighbour is deleted. One line: the save guard's
     * and the reload coalescer's summaries, each database file's size before and after.
     */
    public static String storage(Host host) throws Exception {
        ClientLevelModule client = host.clientLevels.get(Level.OVERWORLD);
        if (client == null) return "storage: no client levels on a dedicated server";
        Map<String, Long> before = sizes(host.clientWorld);
        long pos = MixinReport.at(host, 0);
        ServerLevel level = host.server.overworld();
        ChunkAccess chunk = level.getChunkSource().getChunk(level, host.options.x() >> 4, host.options.z() >> 4, ChunkStatus.FULL);
        FullDataSourceV2 section = client.dataProvider.get(pos);
        write(level, chunk, section);
        DhApiEventRegister.fireAllEvents(DhApiChunkModifiedEvent.class, new DhApiEventParam<>(
                new DhApiChunkModifiedEvent.EventParam(host.levels.get(Level.OVERWORLD), chunk.getPos().x(), chunk.getPos().z())));
        client.dataProvider.update(section);

        long[] drawn = LongStream.concat(LongStream.of(pos), Arrays.stream(EDhDirection.CARDINAL_COMPASS)
                .mapToLong(side -> DhSectionPos.getAdjacentPos(pos, side))).toArray();
        client.render(drawn);
        LodQuadTree tree = client.quadTree;
        for (int i = 0; i < RELOADS; i++) {
            for (long asked : drawn) tree.queuePosToReload(asked);
        }
        Set<Long> released = new HashSet<>();
        for (long until = System.currentTimeMillis() + 30_000; released.size() < drawn.length && System.currentTimeMillis() < until; ) {
            Thread.sleep(FRAME_MS);
            client.render();
            for (long asked : drawn) if (tree.getValue(asked).needsReload) released.add(asked);
        }
        client.render(); // the walk builds them again

        ByteArrayList steps = new ByteArrayList();
        for (int read = 0; read < 2; read++) client.dataProvider.repo.getColumnGenerationStepsForPos(pos, steps);
        client.dataProvider.repo.deleteWithKey(DhSectionPos.getAdjacentPos(pos, EDhDirection.EAST));
        Map<String, Long> after = sizes(host.clientWorld);
        StringBuilder line = new StringBuilder("storage: " + DurableSaveGuard.summary() + " | " + ReloadCoalescer.summary() + " | bytes before -> after:");
        for (String file : after.keySet()) line.append(' ').append(file).append(' ').append(before.getOrDefault(file, 0L)).append(" -> ").append(after.get(file)).append(',');
        return line.substring(0, line.length() - 1);
    }

    /** The chunk's columns into the (data detail 0) section holding it, top first, a data point per run of one block; air open to the sky lit 15. */
    private static void write(ServerLevel level, ChunkAccess chunk, FullDataSourceV2 section) throws DataCorruptedException {
        int minY = chunk.getMinY(), top = minY + chunk.getHeight();
        for (int x = chunk.getPos().x() << 4; x < (chunk.getPos().x() + 1) << 4; x++) {
            for (int z = chunk.getPos().z() << 4; z < (chunk.getPos().z() + 1) << 4; z++) {
                LongArrayList column = new LongArrayList();
                BlockState run = chunk.getBlockState(new BlockPos(x, top - 1, z));
                int runTop = top;
                boolean open = true;
                for (int y = top - 2; y >= minY - 1; y--) {
                    BlockState state = y < minY ? null : chunk.getBlockState(new BlockPos(x, y, z));
                    if (state == run) continue;
                    open &= run.isAir();
                    int id = section.mapping.addIfNotPresentAndGetId(WrapperFactory.INSTANCE.wrap(level.getBiome(new BlockPos(x, y + 1, z))), WrapperFactory.INSTANCE.wrap(run));
                    column.add(FullDataPointUtil.encode(id, runTop - y - 1, y + 1 - minY, (byte) 0, (byte) (open ? 15 : 0)));
                    run = state;
                    runTop = y + 1;
                }
                section.setSingleColumn(column, x & 63, z & 63, EDhApiWorldGenerationStep.LIGHT, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
            }
        }
    }

    /** Each .sqlite and -wal file in the directory: its size. */
    private static Map<String, Long> sizes(Path dir) throws IOException {
        Map<String, Long> out = new TreeMap<>();
        try (var files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".sqlite") || name.endsWith(".sqlite-wal")) out.put(name, Files.size(file));
            }
        }
        return out;
    }

    /** DH's retrieval queue cap, generation window, render loader priority, render-thread budget and save delay. */
    public static String limits(Host host) {
        int inFlight;
        try (WorldGenerationQueue queue = new WorldGenerationQueue(host.generator(Level.OVERWORLD))) {
            inFlight = queue.getMaxInFlightTaskCount();
        }
        RenderThreadTaskHandler tasks = new RenderThreadTaskHandler();
        tasks.runRenderThreadTasks();
        long saveDelay;
        try (DelayedFullDataSourceSaveCache cache = new DelayedFullDataSourceSaveCache(saved -> { })) {
            cache.writeDataSourceToSaveCache(FullDataSourceV2.createEmpty(0));
            saveDelay = cache.saveDelayMs;
        }
        return "DH's limits: retrieval queue cap " + GeneratedFullDataSourceProvider.getMaxRetrievalQueueCount() + ", generation in flight "
                + inFlight + ", render loader priority " + ThreadPoolUtil.renderLoadingThreadFactory().newThread(() -> { }).getPriority()
                + ", render-thread budget " + tasks.frameBudgetMs + " ms a frame at " + tasks.targetFps + " fps, save delay " + saveDelay + " ms";
    }
}
