package mobius.seedrenderer.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobius.seedrenderer.dh.SurfaceBlocks;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * How often OUR surface block agrees with the world's at the same spot.
 *
 * This walks the loaded terrain and, at every spot it samples, compares the
 * block in the world with the one our palette picks, along with the filler
 * below it and the surface height.
 *
 * The mismatch list is the useful part. A single percentage only says this is
 * wrong somewhere; the list says which biome, our pick and the world's, and a
 * biome that dominates it is the rule to fix. Filler is reported on its own.
 */
public final class SurfaceValidation {

    /** Enough to see the distribution, few enough to read. */
    private static final int MISMATCHES_LISTED = 12;

    private SurfaceValidation() {
    }

    /**
     * Compare at up to {@code samples} random spots within {@code radius}
     * blocks of {@code (centreX, centreZ)}. Only loaded chunks are checked,
     * since the world's own blocks are read at each spot.
     */
    public static List<String> run(ServerLevel level, int samples, int radius, int centreX, int centreZ) {
        List<String> out = new ArrayList<>();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            out.add("Not a noise-based chunk generator: " + generator.getClass().getSimpleName());
            return out;
        }

        RandomState randomState = level.getChunkSource().randomState();
        SeedColumnSampler sampler = SeedColumnSampler.create(
            randomState, noise.generatorSettings().value(), generator.getBiomeSource());
        SurfaceBlocks palette = new SurfaceBlocks();

        // Fixed, so the same seed is graded on the same spots every run and two
        // changes are compared rather than two roulette tables.
        Random random = new Random(24301L);

        int compared = 0;
        int unloaded = 0;
        int surfaceHits = 0;
        int fillerHits = 0;
        long heightError = 0;
        int heightWithinOne = 0;
        int worstHeight = 0;

        // A pairing names both blocks, because the fix is not the same when the
        // rule says grass where stone belongs as when it says stone where grass
        // belongs.
        Map<Mismatch, Integer> mismatches = new HashMap<>();

        for (int i = 0; i < samples; i++) {
            // Offsets fall in [-radius, radius - 1]. For example, radius 100 gives -100 to 99. The
            // radius must be at least 1, since nextInt rejects a bound of zero or less.
            int x = centreX + random.nextInt(radius * 2) - radius;
            int z = centreZ + random.nextInt(radius * 2) - radius;

            // x >> 4 floors toward negative infinity, so x = -1 lies in chunk -1 as the game
            // numbers it.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                unloaded++;
                continue;
            }

            // Top block of the ground as the generator places it.
            int theirs = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState) - 1;
            // Such columns count as neither compared nor unloaded, so the two totals can sum to
            // less than samples.
            if (theirs < level.getMinY()) {
                // Void below the generated range. There is no surface to have
                // got wrong here, and our own guess is no less arbitrary.
                continue;
            }
            int ours = sampler.surfaceHeight(x, z, SampleQuality.STANDARD);

            compared++;

            int dy = Math.abs(ours - theirs);
            heightError += dy;
            worstHeight = Math.max(worstHeight, dy);
            if (dy <= 1) {
                heightWithinOne++;
            }

            BlockState theirSurface = level.getBlockState(new BlockPos(x, theirs, z));
            BlockState theirFiller = level.getBlockState(new BlockPos(x, theirs - 1, z));
            // The biome is read at the world's height, so the palette is chosen for the same
            // column the world block came from.
            Holder<Biome> biome = sampler.biome(x, theirs, z);
            SurfaceBlocks.Surface ourSurface = palette.surfaceFor(biome);

            // This grades the palette's blocks at the world's height, not the
            // sampler's own guess.
            BlockState ourTop = ourSurface.surfaceAt(theirs);
            BlockState ourFiller = ourSurface.fillerAt(theirs);

            if (ourTop.getBlock() == theirSurface.getBlock()) {
                surfaceHits++;
            } else {
                Mismatch m = new Mismatch(biomeName(biome), ourTop.getBlock(),
                    theirSurface.getBlock());
                mismatches.merge(m, 1, Integer::sum);
            }

            // Filler disagreements only lower the filler percentage; they never enter the mismatch
            // list.
            if (ourFiller.getBlock() == theirFiller.getBlock()) {
                fillerHits++;
            }
        }

        // Every percentage below divides by compared, so it must not be zero.
        if (compared == 0) {
            out.add("No loaded chunks in range. Fly around first, or use a smaller radius.");
            out.add(unloaded + " of " + samples + " sample positions were not loaded.");
            return out;
        }

        out.add(String.format("Surfaces: %d columns compared, %d skipped as unloaded", compared, unloaded));
        out.add(String.format("  surface block  %5.1f%% match   (%d of %d)",
            100.0 * surfaceHits / compared, surfaceHits, compared));
        out.add(String.format("  filler block   %5.1f%% match",
            100.0 * fillerHits / compared));
        // For height errors of 0, 2 and 4, this prints 33.3% within 1 block, a 2.00 mean error and
        // a worst of 4.
        out.add(String.format("  height         %5.1f%% within 1 block, %.2f mean error, %d worst",
            100.0 * heightWithinOne / compared, (double) heightError / compared, worstHeight));

        if (mismatches.isEmpty()) {
            return out;
        }

        out.add("Mismatches, most common first:");
        // Each pairing is counted once; the ones that recur name the biome
        // rules to fix.
        mismatches.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
            .limit(MISMATCHES_LISTED)
            .forEach(e -> out.add(String.format("  %4d  %-28s ours %-18s world %s",
                e.getValue(), e.getKey().biome(),
                blockName(e.getKey().ours()), blockName(e.getKey().theirs()))));

        // The overflow line appears only when there are more distinct pairings than were printed.
        int shown = Math.min(MISMATCHES_LISTED, mismatches.size());
        if (mismatches.size() > shown) {
            out.add(String.format("  ... and %d more distinct pairings", mismatches.size() - shown));
        }
        return out;
    }

    /** What we put there against what is there. */
    private record Mismatch(String biome, Block ours, Block theirs) {
    }

    private static String biomeName(Holder<Biome> biome) {
        // A biome holder with no registry key is listed as unknown.
        return biome.unwrapKey()
            .map(key -> key.identifier().toString())
            .orElse("unknown");
    }

    private static String blockName(Block block) {
        // Only the path is printed, so blocks from different namespaces that share a path read the
        // same.
        return BuiltInRegistries.BLOCK.getKey(block).getPath();
    }
}
