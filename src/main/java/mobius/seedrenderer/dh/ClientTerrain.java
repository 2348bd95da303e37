package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.world.IDhClientWorld;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.net.SeedSharing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Answers Distant Horizons' section requests on the client from the seed the server shared.
 *
 * <p>Sections inside the real-terrain radius are left to Distant Horizons, which fetches them from the
 * server. Everything else is generated here, one {@link SeedRetrievalQueue} per dimension, and the
 * generator is registered as Distant Horizons' world generator override for the level.
 */
public final class ClientTerrain {
    /**
     * One queue per dimension. The map itself is also the lock that guards creating a queue and
     * clearing them all in forget.
     */
    private static final Map<ResourceKey<Level>, SeedRetrievalQueue> QUEUES = new ConcurrentHashMap<>();
    /** Dimensions this layer has decided never to take, so the reason is not replayed each tick. */
    private static final Map<ResourceKey<Level>, Boolean> GIVEN_UP = new ConcurrentHashMap<>();
    /** Times each dimension has failed to get ready. */
    private static final Map<ResourceKey<Level>, Integer> FAILURES = new ConcurrentHashMap<>();
    /** Failures a dimension is allowed before we stop trying. */
    private static final int GIVE_UP_AFTER = 200;
    /** The reason generation here first failed, so it is logged only once. */
    private static volatile String complaint;

    private ClientTerrain() {}

    /**
     * Answers a request for a section.
     *
     * <p>Returns {@code null} to mean "not mine, let Distant Horizons generate it from the server". That
     * is the normal outcome inside the real-terrain radius, and it must stay cheap for everyone who is
     * not drawing from a seed.
     */
    public static CompletableFuture<DataSourceRetrievalResult> generate(long sectionPos, byte targetDataDetail) {
        try {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return null;
            // Checked before queueFor, so a section inside the radius never creates a queue or
            // touches the shared basis.
            if (wantedFromTheServer(sectionPos)) return null;
            SeedRetrievalQueue queue = queueFor(level);
            return queue == null ? null : queue.submitRetrievalTask(sectionPos, targetDataDetail);
        } catch (RuntimeException | LinkageError failure) {
            // Called from inside DH's own generation dispatch: a failure here must not be the thing that
            // stops DH from generating distant terrain at all.
            if (complaint == null) {
                complaint = failure.toString();
                SeedRenderer.LOGGER.warn(
                    "Seed Renderer could not answer a section request, so Distant Horizons will fetch it instead: {}",
                    failure.toString(), failure);
            }
            return null;
        }
    }

    /**
     * Whether this section is within the real-terrain radius, and so should be generated from the server.
     *
     * <p>Answered in block coordinates around the player.
     */
    private static boolean wantedFromTheServer(long sectionPos) {
        SeedGenConfig config = SeedGenConfig.get();
        int radius = config.realTerrainRadius();
        // With real terrain off or a radius of zero, nothing is left to the server and every
        // section is generated here.
        if (!config.realTerrain || radius <= 0) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player there is no centre to measure from, so the section is generated here.
        if (player == null) return false;
        byte detail = DhSectionPos.getDetailLevel(sectionPos);
        int width = DhSectionPos.getDetailLevelWidthInBlocks(detail);
        // The section's minimum corner in blocks. The width depends on the detail level, so
        // coarser sections cover larger squares.
        int minX = DhSectionPos.getX(sectionPos) * width;
        int minZ = DhSectionPos.getZ(sectionPos) * width;
        // The radius is in chunks. For example, a radius of 8 reaches 128 blocks on each side of
        // the player.
        int reach = radius * 16;
        int px = player.getBlockX();
        int pz = player.getBlockZ();
        // Overlap test between the section's square and the square of the radius around the player.
        return minX < px + reach && minX + width > px - reach
            && minZ < pz + reach && minZ + width > pz - reach;
    }

    private static SeedRetrievalQueue queueFor(ClientLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        SeedRetrievalQueue existing = QUEUES.get(dimension);
        if (existing != null) return existing;
        // Checked before the basis lookup so that a given-up dimension costs only two map reads
        // per request.
        if (GIVEN_UP.containsKey(dimension)) return null;

        // Without the server's shared basis there is nothing to generate from yet.
        WorldBasis basis = SeedSharing.sharedBasis(dimension);
        if (basis == null) return null;

        // The unlocked read above is the fast path. This second read under the lock keeps two
        // threads from each building a queue and registering a generator for the same dimension.
        synchronized (QUEUES) {
            existing = QUEUES.get(dimension);
            if (existing != null) return existing;
            try {
                IDhApiLevelWrapper wrapper = levelWrapperFor(level);
                // DH may not have loaded this level yet. That returns without counting a failure,
                // so the next request tries again.
                if (wrapper == null) return null;
                SeedWorldGenerator generator = SeedWorldGenerator.createOrNull(wrapper, basis);
                // A generator this mod cannot read will not become readable later, so stop asking.
                if (generator == null) {
                    SeedRenderer.LOGGER.warn(
                        "Seed Renderer cannot draw the server's {}: its generator is not one this mod reads",
                        dimension.identifier());
                    GIVEN_UP.put(dimension, Boolean.TRUE);
                    return null;
                }
                SeedRetrievalQueue queue = new SeedRetrievalQueue(generator, dimension.identifier().toString());
                // The queue is stored before binding. bindAsDhGenerator swallows its own failures,
                // so the queue keeps answering even if the override is refused.
                QUEUES.put(dimension, queue);
                bindAsDhGenerator(generator, wrapper);
                return queue;
            } catch (RuntimeException | LinkageError cannot) {
                // Not ready yet is a thing that happens, and saying so each time would say nothing.
                int failures = FAILURES.merge(dimension, 1, Integer::sum);
                // Only the first failure and the one that reaches GIVE_UP_AFTER (200) are logged.
                // The failures in between are counted silently.
                if (failures == 1 || failures == GIVE_UP_AFTER) {
                    SeedRenderer.LOGGER.warn(
                        "Seed Renderer could not start drawing the server's {} ({}): {}",
                        dimension.identifier(),
                        failures < GIVE_UP_AFTER ? "will keep trying" : "giving up, Distant Horizons will download it",
                        cannot.toString(), cannot);
                }
                if (failures >= GIVE_UP_AFTER) GIVEN_UP.put(dimension, Boolean.TRUE);
                return null;
            }
        }
    }

    private static void bindAsDhGenerator(SeedWorldGenerator generator, IDhApiLevelWrapper wrapper) {
        try {
            DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper, generator);
            SeedRenderer.LOGGER.info(
                "Seed Renderer is now Distant Horizons' generator for this server's terrain");
        } catch (RuntimeException | LinkageError refused) {
            SeedRenderer.LOGGER.warn(
                "Seed Renderer could not become Distant Horizons' generator here, so DH may draw its own terrain instead: {}",
                refused.toString(), refused);
        }
    }

    private static IDhApiLevelWrapper levelWrapperFor(ClientLevel level) {
        // This is null until DH has a client world, and then no wrapper can be found.
        IDhClientWorld world = SharedApi.tryGetDhClientWorld();
        if (world != null) {
            for (IDhLevel candidate : world.getAllLoadedLevels()) {
                // The DH level is matched by identity with the Minecraft level object it wraps.
                if (candidate instanceof DhClientLevel clientLevel
                    && clientLevel.getClientLevelWrapper().getWrappedMcObject() == level) return clientLevel.getClientLevelWrapper();
            }
        }
        return null;
    }

    /** Whether the server has shared a seed for the current dimension. */
    public static boolean drawingHere() {
        try {
            ClientLevel level = Minecraft.getInstance().level;
            return level != null && SeedSharing.sharedBasis(level.dimension()) != null;
        } catch (RuntimeException | LinkageError notAClient) {
            return false;
        }
    }

    /** Starts the current dimension's queue once its shared basis is available. */
    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        if (level == null) return;
        // These are cheap map checks, so a dimension that is already running or given up costs
        // nothing per tick.
        if (QUEUES.containsKey(level.dimension()) || GIVEN_UP.containsKey(level.dimension())) return;
        if (SeedSharing.sharedBasis(level.dimension()) == null) return;
        queueFor(level);
    }

    /** Stops answering, closes every queue and resets the bookkeeping. */
    public static void forget() {
        // This takes the same lock as queue creation, so no queue can be added between closing the
        // queues and clearing the map.
        synchronized (QUEUES) {
            for (SeedRetrievalQueue queue : QUEUES.values()) queue.close();
            QUEUES.clear();
            GIVEN_UP.clear();
            FAILURES.clear();
            // Cleared so the first failure of the next session is logged again.
            complaint = null;
        }
    }
}
