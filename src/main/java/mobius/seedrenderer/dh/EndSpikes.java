package mobius.seedrenderer.dh;

import java.lang.reflect.Proxy;
import java.util.List;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;

/**
 * The End's obsidian pillars, read off the seed through
 * {@link EndSpikeFeature#getSpikesForLevel} with a level that only answers
 * its seed. If that fails, no pillars are drawn and a warning is logged.
 */
public final class EndSpikes
{
    /** Half-width of the square around the origin that holds every pillar. */
    private static final int BOUNDING_RADIUS = 60;

    private final int[] centreX;
    private final int[] centreZ;
    /** Squared radius plus one. */
    private final int[] radiusSquared;
    private final int[] height;

    private EndSpikes(int[] centreX, int[] centreZ, int[] radiusSquared, int[] height)
    {
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.radiusSquared = radiusSquared;
        this.height = height;
    }

    /** No pillars. */
    public static EndSpikes none()
    {
        return new EndSpikes(new int[0], new int[0], new int[0], new int[0]);
    }

    /** The pillars of this level's seed. */
    public static EndSpikes forLevel(ServerLevel level)
    {
        return fromSeed(level.getSeed());
    }

    /** The pillars of this seed. */
    public static EndSpikes fromSeed(long seed)
    {
        try
        {
            // A level that answers only getSeed; every other call gets a blank value.
            WorldGenLevel seedOnly = (WorldGenLevel) Proxy.newProxyInstance(
                            EndSpikes.class.getClassLoader(),
                            new Class<?>[]{WorldGenLevel.class},
                    (proxy, method, args) -> "getSeed".equals(method.getName()) ? seed : blankFor(method.getReturnType()));
            List<EndSpikeFeature.EndSpike> spikes = EndSpikeFeature.getSpikesForLevel(seedOnly);
            int count = spikes.size();
            int[] x = new int[count];
            int[] z = new int[count];
            int[] r2 = new int[count];
            int[] h = new int[count];
            for (int i = 0; i < count; i++)
            {
                EndSpikeFeature.EndSpike spike = spikes.get(i);
                x[i] = spike.getCenterX();
                z[i] = spike.getCenterZ();
                // Squared radius plus one widens the disc slightly. Radius 3 gives 10, so offset
                // (3, 1), with 9 + 1 = 10, counts as inside.
                r2[i] = spike.getRadius() * spike.getRadius() + 1;
                h[i] = spike.getHeight();
            }
            return new EndSpikes(x, z, r2, h);
        }
        catch (Throwable unavailable)
        {
            SeedRenderer.LOGGER.warn("Seed Renderer could not read the End's spikes from the seed, so its pillars will not be drawn: {}",
                    unavailable.toString());
            return none();
        }
    }

    /** The default value of a return type: zero, false, or null. */
    private static Object blankFor(Class<?> type)
    {
        // A proxy handler must return null for void methods. Boxed values must match the primitive
        // return type, since the proxy unboxes them.
        if (type.isPrimitive() && type != void.class)
        {
            if (type == boolean.class)
            {
                return false;
            }
            if (type == long.class)
            {
                return 0L;
            }
            if (type == float.class)
            {
                return 0.0f;
            }
            if (type == double.class)
            {
                return 0.0;
            }
            if (type == char.class)
            {
                return '\0';
            }
            // The remaining primitives get Integer 0.
            return 0;
        }
        return null;
    }

    /** The top of the pillar at this column, or {@link Integer#MIN_VALUE}
     *  where there is none. */
    public int pillarTopAt(int x, int z)
    {
        // Inclusive ±60 square: a cheap reject before scanning every pillar.
        if (x < -BOUNDING_RADIUS || x > BOUNDING_RADIUS || z < -BOUNDING_RADIUS || z > BOUNDING_RADIUS)
        {
            return Integer.MIN_VALUE;
        }
        // The first pillar whose disc holds the column wins.
        for (int i = 0; i < centreX.length; i++)
        {
            int dx = x - centreX[i];
            int dz = z - centreZ[i];
            if (dx * dx + dz * dz <= radiusSquared[i])
            {
                return height[i];
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Whether the block square starting at this corner overlaps the
     *  area that can hold pillars. */
    public boolean mayReach(int blockX, int blockZ, int spanBlocks)
    {
        // The span is half-open while the pillar square is inclusive. For example, blockX = -64
        // with span 4 covers -64 to -61 and fails, since -60 is not > -60.
        return blockX <= BOUNDING_RADIUS && blockX + spanBlocks > -BOUNDING_RADIUS
                && blockZ <= BOUNDING_RADIUS && blockZ + spanBlocks > -BOUNDING_RADIUS;
    }
}
