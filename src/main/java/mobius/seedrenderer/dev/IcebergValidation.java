/*
 * Builds a text report that sets this mod's predicted terrain tops, berg columns and waterline ice
 * against blocks the server really generates. run takes the sampler, sea level, floor and height
 * from the level's noise generator. It then checks that growing feature sites leaves sampled
 * heights unchanged, compares a 5×5-chunk patch at the origin and searches rings of biome probes
 * for a frozen ocean. Around that ocean it forces full chunks and walks every column, reading real
 * blocks through topOf, seabedOf and isIce. Counters and capped example lists collect there and
 * are printed at the end, with real berg columns grouped into 8-connected clusters.
 */
package mobius.seedrenderer.dev;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobius.seedrenderer.dh.FeatureSites;
import mobius.seedrenderer.dh.FrozenOceanIce;
import mobius.seedrenderer.dh.SurfaceBlocks;
import mobius.seedrenderer.dh.TreeCover;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Compares our iceberg placement with the frozen-ocean ice the world itself
 * generates in a patch of chunks around a frozen ocean found near the origin.
 *
 * Each column is scored on its top height, on whether a berg stands above sea
 * level there, and on ice at the waterline. The real seabed is read downward
 * from sea level, skipping air, liquid and ice.
 *
 * The real berg columns are grouped into connected clusters, so the bergs are
 * counted and their centres listed next to our sites.
 */
public final class IcebergValidation {
    /**
     * Spacing in blocks between the biome probes findFrozenOcean tests, both within a ring and
     * between rings.
     */
    private static final int SEARCH_STEP = 96;
    /** Columns more than this higher than the real top are spires. */
    private static final int TOO_HIGH = 8;
    /**
     * Side of the square patch in chunks; starting two chunks before the centre chunk makes 5×5 =
     * 25 chunks with the centre chunk in the middle.
     */
    private static final int PATCH = 5;
    /**
     * Cap on example lines kept in each of the worst and missed lists, so a bad patch prints six
     * examples rather than thousands.
     */
    private static final int WORST_LISTED = 6;

    private IcebergValidation() {
    }

    /**
     * Returns report lines in order: sampler stability, the origin patch, then the frozen-ocean
     * patch. It stops early with a one-line reason when the generator is not noise-based or no
     * frozen ocean lies within searchRadius.
     */
    public static List<String> run(ServerLevel level, int searchRadius) {
        List<String> out = new ArrayList<>();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Sea level, floor and height below all come from the noise generator's settings, so any
        // other generator gets only the message line.
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            out.add("Not a noise-based chunk generator: "
                    + generator.getClass().getSimpleName());
            return out;
        }

        RandomState randomState = level.getChunkSource().randomState();
        SeedColumnSampler sampler = SeedColumnSampler.create(randomState,
                noiseGenerator.generatorSettings().value(), generator.getBiomeSource());
        SurfaceBlocks palette = new SurfaceBlocks();
        int seaLevel = noiseGenerator.generatorSettings().value().seaLevel();
        long seed = level.getSeed();
        int minY = noiseGenerator.generatorSettings().value().noiseSettings().minY();
        int height = noiseGenerator.generatorSettings().value().noiseSettings().height();

        // Runs before the patch comparisons; if heights move here, the numbers after it rest on a
        // sampler that changed while sites grew.
        out.addAll(samplerStability(level, generator, randomState,
                noiseGenerator, sampler, seaLevel, seed));

        {
            out.add("--- land at the origin ---");
            // Centred on block 0,0, so chunks -2..2 on both axes are generated and compared using
            // ground and trees only.
            out.addAll(comparePatch(level, generator, randomState, sampler, palette,
                    seaLevel, seed, new BlockPos(0, seaLevel, 0), minYOf(noiseGenerator)));
        }
        {
            out.add("--- frozen ocean ---");
            // Null when no probe within searchRadius lands in a frozen ocean; the report then ends
            // after the origin section.
            BlockPos found = findFrozenOcean(sampler, seaLevel, searchRadius);
            if (found == null) {
                out.add("No frozen ocean within " + searchRadius
                        + " blocks of the origin; nothing to check. Try a seed that has one nearer.");
                return out;
            }
            out.add("Frozen ocean at " + found.getX() + ", " + found.getZ() + ", sea level "
                    + seaLevel + ". Generating 25 chunks there.");

            // A null result means the scattered path: sites stays null, so TreeCover.sample and
            // nearIceberg are used without sites below.
            FeatureSites.World placedFeatures = FeatureSites.forLevel(generator, level,
                    seed, minY, height, seaLevel);
            // sites can be null for two reasons: no placed features, or in() returning null, which
            // is reported as a section too coarse. The 80 equals PATCH times 16.
            FeatureSites.Sites sites = placedFeatures == null ? null
                    : placedFeatures.in(sampler, fromChunkX(found) << 4,
                    fromChunkZ(found) << 4, 80);
            out.add(placedFeatures == null
                    ? "No feature is placed exactly here; this is the scattered path."
                    : "Placed exactly: "
                        + (sites == null ? "section too coarse" : sites.count() + " sites"));
            // Arithmetic shift floors toward negative infinity. For example, x = -200 gives chunk
            // -13, so the patch spans chunks -15..-11 (blocks -240..-161), which contains -200.
            int fromChunkX = (found.getX() >> 4) - 2;
            int fromChunkZ = (found.getZ() >> 4) - 2;
            for (int cx = fromChunkX; cx < fromChunkX + PATCH; cx++) {
                for (int cz = fromChunkZ; cz < fromChunkZ + PATCH; cz++) {
                    // Requesting FULL status with load set to true forces generation to finish, so
                    // the block reads in the loop below see final terrain and features.
                    level.getChunk(cx, cz, ChunkStatus.FULL, true);
                }
            }

            // Every column where the world has a berg, packed as x in the high
            // and z in the low 32 bits.
            Set<Long> theirBergColumns = new HashSet<>();

            // Biome agreement is counted at the floor and, for the ice filter,
            // at sea level.
            int filterSame = 0;
            int filterDiffer = 0;
            // The three ice-biome counters split the columns where at least one side's biome
            // carries ice; columns where neither does are left out of all three.
            int iceBiomeBoth = 0;
            int iceBiomeOursOnly = 0;
            int iceBiomeTheirsOnly = 0;
            // Counts real berg columns where we drew no berg even though our biome passes the ice
            // filter.
            int missedWithIceBiome = 0;
            // Counts missed real berg columns whose real seabed lies more than 2 blocks from our
            // sampled ground.
            int seabedOff = 0;

            int columns = 0;
            int tooHigh = 0;
            int ourBerg = 0;
            int theirBerg = 0;
            int bothBerg = 0;
            int ourIce = 0;
            int theirIce = 0;
            int bothIce = 0;
            // Sum of absolute top differences, later divided by columns with integer division for
            // the mean.
            long topError = 0;
            List<String> worst = new ArrayList<>();
            // Capped at WORST_LISTED entries; the counters still count every case past the cap.
            List<String> missed = new ArrayList<>();

            // The canopy is overwritten by each TreeCover call and reused across columns. The
            // cursor is reset by set on every read, so no position carries over between reads.
            TreeCover.Canopy canopy = new TreeCover.Canopy();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

            // When this is null, the ice overlay step is skipped for every column and only
            // TreeCover decides our bergs.
            FrozenOceanIce frozenIce = FrozenOceanIce.read(randomState,
                    noiseGenerator.generatorSettings().value(), seed);
            FrozenOceanIce.Column iceColumn = new FrozenOceanIce.Column();
            BlockPos.MutableBlockPos icePos = new BlockPos.MutableBlockPos();
            out.add(frozenIce == null
                    ? "The world's own frozen-ocean ice could not be read."
                    : "Reading the world's own frozen-ocean ice.");

            // Visits 25 chunks of 16×16 columns, 6400 columns in all.
            for (int cx = fromChunkX; cx < fromChunkX + PATCH; cx++) {
                for (int cz = fromChunkZ; cz < fromChunkZ + PATCH; cz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        for (int dz = 0; dz < 16; dz++) {
                            // For example, chunk -15 with dx = 3 gives block x = -237.
                            int x = (cx << 4) + dx;
                            int z = (cz << 4) + dz;
                            // A real berg is ice standing above sea level over
                            // a seabed below it.
                            int theirTop = topOf(level, cursor, x, z, seaLevel);
                            // When topOf finds no solid block, theirTop is seaLevel and this reads
                            // the block at sea level.
                            BlockState theirBlock = level.getBlockState(cursor.set(x, theirTop, z));
                            boolean theirIceHere = isIce(theirBlock);
                            // Short-circuit keeps the seabed scan to columns where the top is ice
                            // standing above sea level.
                            boolean theirBergHere = theirIceHere && theirTop > seaLevel
                                    && seabedOf(level, cursor, x, z, seaLevel) < seaLevel;

                            // Our biome is taken at sea level, the same height the world's biome
                            // is read at for the ice filter.
                            Holder<Biome> biome = sampler.biome(x, seaLevel, z);
                            SurfaceBlocks.Surface blocks = palette.surfaceFor(biome);
                            // Water fills up to sea level over low ground.
                            int ourGround = sampler.surfaceHeight(x, z, SampleQuality.STANDARD);
                            // Expressed as an offset from the floor. With ground 50, sea 63 and
                            // minY -64: max(51, 63) = 63, and 63 - (-64) = 127.
                            int waterTop = Math.max(ourGround + 1, seaLevel) - minY;
                            int ourTop = ourGround;
                            boolean ourBergHere = false;
                            // The last argument tells sample whether exact sites exist for this
                            // patch.
                            boolean drew = TreeCover.sample(seed, x, z, waterTop, blocks.trees(),
                                    null, canopy, sites != null);
                            if (sites != null) {
                                TreeCover.coverFromSites(seed, x, z, sites, null, waterTop, canopy);
                                // A column counts as drawn if either the scattered sample or the
                                // site cover put something there.
                                drew = drew || canopy.present;
                            }
                            if (drew) {
                                // A captured template's top is measured from the
                                // floor; otherwise the canopy's leaf top counts.
                                ourTop = canopy.template != null
                                        ? minY + canopy.templateBase + canopy.template.top()
                                        : minY + canopy.leafTop;
                                // Drawn cover only counts as a berg when it reaches above sea
                                // level; cover at or below the water does not.
                                ourBergHere = ourTop > seaLevel;
                            }
                            // The same ice filter is asked of our biome and the
                            // world's.
                            boolean oursCarries = FrozenOceanIce.carriesIce(biome);
                            // The world's biome is read at sea level through the cursor, to match
                            // where ours was sampled.
                            boolean theirsCarries = FrozenOceanIce.carriesIce(
                                    level.getBiome(cursor.set(x, seaLevel, z)));
                            if (oursCarries && theirsCarries) {
                                iceBiomeBoth++;
                            } else if (oursCarries) {
                                iceBiomeOursOnly++;
                            } else if (theirsCarries) {
                                iceBiomeTheirsOnly++;
                            }

                            // Frozen-ocean ice from the world's own settings,
                            // laid over our ground.
                            if (frozenIce != null && FrozenOceanIce.carriesIce(biome)) {
                                // Our ground height is passed in both height arguments, so the ice
                                // is laid on sampled terrain, not on the real seabed.
                                frozenIce.at(x, z, ourGround, ourGround, biome, icePos, iceColumn);
                                if (!iceColumn.isEmpty()) {
                                    // Ice can only raise our top; a berg is set when the ice
                                    // column reaches above sea level.
                                    ourTop = Math.max(ourTop, iceColumn.top);
                                    ourBergHere = ourBergHere || iceColumn.top > seaLevel;
                                }
                            }
                            // Waterline ice is only predicted in columns without our berg. It
                            // comes from iceberg proximity, site-based or scattered to match the
                            // path above, or from the biome's frozen chance.
                            boolean ourIceHere = !ourBergHere
                                    && ((sites != null
                                            ? TreeCover.nearIcebergSite(seed, x, z, blocks.trees(), sites)
                                            : TreeCover.nearIceberg(seed, x, z, blocks.trees()))
                                    || TreeCover.frozen(seed, x, z, blocks.frozenChance()));

                            // Biomes at the floor are compared by identity of the Biome value, not
                            // by key.
                            Holder<Biome> oursAtFloor = sampler.biome(x, minY, z);
                            Holder<Biome> theirsAtFloor = level.getBiome(cursor.set(x, minY, z));
                            if (oursAtFloor.value() == theirsAtFloor.value()) {
                                filterSame++;
                            } else {
                                filterDiffer++;
                            }

                            columns++;
                            topError += Math.abs(ourTop - theirTop);
                            // Only tops too high by more than TOO_HIGH count; tops that fall short
                            // add to the error but never to tooHigh.
                            if (ourTop - theirTop > TOO_HIGH) {
                                tooHigh++;
                                if (worst.size() < WORST_LISTED) {
                                    worst.add(x + "," + z + " ours " + ourTop + " theirs "
                                            + theirTop + " (" + theirBlock.getBlock().getName().getString() + ")");
                                }
                            }
                            if (ourBergHere) {
                                ourBerg++;
                            }
                            // A miss is a real berg column where we drew none; it feeds the listed
                            // examples and both miss counters.
                            if (theirBergHere && !ourBergHere) {
                                if (oursCarries) {
                                    // Missed although our biome would carry ice.
                                    missedWithIceBiome++;
                                }
                                if (missed.size() < WORST_LISTED) {
                                    missed.add(x + "," + z
                                            + " their " + theirBlock.getBlock().getName().getString()
                                            + " at y" + theirTop
                                            + ", their biome "
                                            + level.getBiome(cursor.set(x, seaLevel, z)).unwrapKey()
                                                    .map(k -> k.identifier().getPath()).orElse("?")
                                            + ", ours "
                                            + biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("?"));
                                }
                                // Misses where our seabed is far from the real one.
                                int realSeabed = seabedOf(level, cursor, x, z, seaLevel);
                                // More than 2 blocks apart counts as off; a difference of exactly
                                // 2 does not.
                                if (Math.abs(realSeabed - ourGround) > 2) {
                                    seabedOff++;
                                }
                            }
                            if (theirBergHere) {
                                theirBerg++;
                                // x goes into the high 32 bits, and z is masked so a negative z
                                // does not sign-extend over x. For example, z = -1 packs as
                                // 0x00000000FFFFFFFF in the low half.
                                theirBergColumns.add(((long) x << 32) | (z & 0xFFFFFFFFL));
                            }
                            if (ourBergHere && theirBergHere) {
                                bothBerg++;
                            }
                            // Their ice counts as a sheet only when it lies at
                            // the waterline.
                            boolean theirSheet = theirIceHere && theirTop <= seaLevel + 1;
                            if (ourIceHere) {
                                ourIce++;
                            }
                            if (theirSheet) {
                                theirIce++;
                            }
                            if (ourIceHere && theirSheet) {
                                bothIce++;
                            }
                        }
                    }
                }
            }

            // The count is of 8-connected clusters of real berg columns, not of columns.
            out.add(bergs(theirBergColumns) + " real bergs in the patch, ours "
                    + (sites == null ? 0 : sites.count()) + " sites");
            // Each real berg's centre is listed so it can be read against our sites.
            for (String berg : bergCentres(theirBergColumns)) {
                out.add("   real berg " + berg);
            }
            // The sites check in the loop condition makes this print nothing on the scattered
            // path.
            for (int i = 0; sites != null && i < sites.count(); i++) {
                out.add("   our site at " + sites.x(i) + "," + sites.z(i));
            }
            out.add("frozen-ocean biome at sea level: " + iceBiomeBoth
                    + " in both, " + iceBiomeOursOnly + " only ours, " + iceBiomeTheirsOnly
                    + " only theirs");
            for (String line : missed) {
                out.add("   missed " + line);
            }
            out.add("real ice we missed: " + missedWithIceBiome + " of them in a biome we agree carries ice, "
                    + seabedOff + " where our seabed is off by more than 2");
            out.add("biome at the floor, where the filter asks: " + filterSame
                    + " agree, " + filterDiffer + " differ");
            // Math.max keeps the division defined if no column was compared; the mean truncates
            // toward zero.
            out.add(columns + " columns compared, mean top error "
                    + (topError / Math.max(1, columns)) + " blocks");
            out.add("reaching more than " + TOO_HIGH + " above the real top: " + tooHigh
                    + (tooHigh == 0 ? " — no spires" : " — SPIRES"));
            for (String line : worst) {
                out.add("   " + line);
            }
            // Agreement is intersection over union of the two column sets; see agreement.
            out.add("berg columns: ours " + ourBerg + ", theirs " + theirBerg
                    + ", in both " + bothBerg + agreement(bothBerg, ourBerg, theirBerg));
            out.add("ice at the waterline: ours " + ourIce + ", theirs " + theirIce
                    + ", in both " + bothIce + agreement(bothIce, ourIce, theirIce));
            return out;
        }
    }

    /**
     * Checks that growing feature sites does not change what the sampler
     * answers for heights along a fixed line.
     */
    private static List<String> samplerStability(ServerLevel level, ChunkGenerator generator,
            RandomState randomState, NoiseBasedChunkGenerator noiseGenerator,
            SeedColumnSampler sampler, int seaLevel, long seed) {
        List<String> out = new ArrayList<>();
        // Step is twice the sampler's cell width, but never less than 8 blocks.
        int coarse = Math.max(8, sampler.cellWidth() * 2);

        int[] before = new int[64];
        for (int i = 0; i < before.length; i++) {
            // 64 heights sampled along a fixed line in x at a fixed z, one every coarse blocks.
            before[i] = sampler.surfaceHeight(2400 + i * coarse, -1248,
                    SampleQuality.STANDARD, coarse);
        }
        // When this is null nothing is grown, so a correct sampler reports zero moved.
        FeatureSites.World grower = FeatureSites.forLevel(generator, level, seed,
                minYOf(noiseGenerator),
                noiseGenerator.generatorSettings().value().noiseSettings().height(), seaLevel);
        if (grower != null) {
            // Sites are grown over the same stretch the heights were taken along: 64 times coarse
            // blocks from the line's start.
            grower.in(sampler, 2400, -1248, before.length * coarse);
        }
        int moved = 0;
        int worst = 0;
        for (int i = 0; i < before.length; i++) {
            int after = sampler.surfaceHeight(2400 + i * coarse, -1248,
                    SampleQuality.STANDARD, coarse);
            // Any changed height counts as moved; worst keeps the largest absolute change seen.
            if (after != before[i]) {
                moved++;
                worst = Math.max(worst, Math.abs(after - before[i]));
            }
        }
        out.add("sampler after growing a berg: " + moved + " of " + before.length
                + " heights moved, worst by " + worst + " blocks"
                + (moved == 0 ? "" : " — THE SAMPLER IS BEING DISTURBED"));
        return out;
    }

    /**
     * Same patch walk as the frozen-ocean section, but only ground and TreeCover.sample without
     * sites are used. Each too-high example records whether it came from ground, a captured
     * template or a canopy.
     */
    private static List<String> comparePatch(ServerLevel level, ChunkGenerator generator,
            RandomState randomState, SeedColumnSampler sampler, SurfaceBlocks palette,
            int seaLevel, long seed, BlockPos centre, int minY) {
        List<String> out = new ArrayList<>();
        int fromChunkX = (centre.getX() >> 4) - 2;
        int fromChunkZ = (centre.getZ() >> 4) - 2;
        for (int cx = fromChunkX; cx < fromChunkX + PATCH; cx++) {
            for (int cz = fromChunkZ; cz < fromChunkZ + PATCH; cz++) {
                level.getChunk(cx, cz, ChunkStatus.FULL, true);
            }
        }
        TreeCover.Canopy canopy = new TreeCover.Canopy();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int tooHigh = 0;
        int columns = 0;
        long error = 0;
        List<String> worst = new ArrayList<>();
        for (int cx = fromChunkX; cx < fromChunkX + PATCH; cx++) {
            for (int cz = fromChunkZ; cz < fromChunkZ + PATCH; cz++) {
                for (int dx = 0; dx < 16; dx++) {
                    for (int dz = 0; dz < 16; dz++) {
                        int x = (cx << 4) + dx;
                        int z = (cz << 4) + dz;
                        int theirTop = topOf(level, cursor, x, z, seaLevel);
                        // The biome is sampled at the real top or at sea level, whichever is
                        // higher.
                        Holder<Biome> biome = sampler.biome(x, Math.max(theirTop, seaLevel), z);
                        SurfaceBlocks.Surface blocks = palette.surfaceFor(biome);
                        int ourGround = sampler.surfaceHeight(x, z, SampleQuality.STANDARD);
                        int ourTop = ourGround;
                        String cause = "ground";
                        // Gives the base as an offset from the floor, like waterTop in run.
                        if (TreeCover.sample(seed, x, z, Math.max(ourGround + 1, seaLevel) - minY,
                                blocks.trees(), null, canopy)) {
                            if (canopy.template != null) {
                                ourTop = minY + canopy.templateBase + canopy.template.top();
                                cause = "capture " + canopy.species;
                            } else {
                                ourTop = minY + canopy.leafTop;
                                cause = "canopy " + canopy.species;
                            }
                        }
                        columns++;
                        error += Math.abs(ourTop - theirTop);
                        if (ourTop - theirTop > TOO_HIGH) {
                            tooHigh++;
                            if (worst.size() < WORST_LISTED) {
                                worst.add(x + "," + z + " ours " + ourTop + " theirs "
                                        + theirTop + " from " + cause);
                            }
                        }
                    }
                }
            }
        }
        out.add(columns + " columns, mean top error " + (error / Math.max(1, columns))
                + ", reaching more than " + TOO_HIGH + " too high: " + tooHigh);
        // Each worst example is indented under the summary line.
        out.addAll(worst.stream().map(line -> "   " + line).toList());
        return out;
    }

    private static int minYOf(NoiseBasedChunkGenerator generator) {
        return generator.generatorSettings().value().noiseSettings().minY();
    }

    /** The mean centre and size of each connected cluster among the columns. */
    private static List<String> bergCentres(Set<Long> columns) {
        List<String> out = new ArrayList<>();
        // Works on a copy, so the caller's set is left intact.
        Set<Long> left = new HashSet<>(columns);
        while (!left.isEmpty()) {
            ArrayDeque<Long> queue = new ArrayDeque<>();
            Long first = left.iterator().next();
            left.remove(first);
            queue.add(first);
            long sumX = 0;
            long sumZ = 0;
            int size = 0;
            while (!queue.isEmpty()) {
                long key = queue.poll();
                // The high half comes back with a shift. Casting to int keeps the low 32 bits,
                // which restores a negative z.
                int x = (int) (key >> 32);
                int z = (int) key;
                sumX += x;
                sumZ += z;
                size++;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long neighbour = ((long) (x + dx) << 32) | ((z + dz) & 0xFFFFFFFFL);
                        // remove returns true only for an unvisited member, so it both marks the
                        // column visited and enqueues it once.
                        if (left.remove(neighbour)) {
                            queue.add(neighbour);
                        }
                    }
                }
            }
            out.add((sumX / size) + "," + (sumZ / size) + " covering " + size + " columns");
        }
        return out;
    }

    /** Counts the bergs among positions by connected cluster. */
    private static int bergs(Set<Long> columns) {
        Set<Long> left = new HashSet<>(columns);
        int found = 0;
        while (!left.isEmpty()) {
            found++;
            ArrayDeque<Long> queue = new ArrayDeque<>();
            Long first = left.iterator().next();
            left.remove(first);
            queue.add(first);
            while (!queue.isEmpty()) {
                long key = queue.poll();
                int x = (int) (key >> 32);
                int z = (int) key;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long neighbour = ((long) (x + dx) << 32) | ((z + dz) & 0xFFFFFFFFL);
                        if (left.remove(neighbour)) {
                            queue.add(neighbour);
                        }
                    }
                }
            }
        }
        return found;
    }

    private static int fromChunkX(BlockPos found) {
        // PATCH / 2 is 2, giving the same first chunk as the patch loop in run.
        return (found.getX() >> 4) - PATCH / 2;
    }

    private static int fromChunkZ(BlockPos found) {
        return (found.getZ() >> 4) - PATCH / 2;
    }

    private static String agreement(int both, int ours, int theirs) {
        // Union by inclusion–exclusion. For example, both 30, ours 40 and theirs 50 give a union
        // of 60, so 100 × 30 / 60 = 50%, with integer division.
        int union = ours + theirs - both;
        return union == 0 ? " (neither drew any)" : " — " + (100 * both / union) + "% agreement";
    }

    private static int seabedOf(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z, int seaLevel) {
        // Scans down from sea level and stops before the world's lowest y. Air, liquid and ice are
        // passed over, so a berg's underside is never taken as the seabed.
        for (int y = seaLevel; y > level.getMinY(); y--) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            if (!state.isAir() && !state.liquid() && !isIce(state)) {
                return y;
            }
        }
        // Used when only air, liquid or ice lies between sea level and the floor.
        return level.getMinY();
    }

    private static int topOf(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z, int seaLevel) {
        // Scans from the top of the build height down. The first block that is neither air nor
        // liquid is the top, so ice and snow count.
        for (int y = level.getMinY() + level.getHeight() - 1; y > level.getMinY(); y--) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            if (!state.isAir() && !state.liquid()) {
                return y;
            }
        }
        // Reached only when the column is all air or liquid above the floor; sea level then stands
        // in as the top.
        return seaLevel;
    }

    private static boolean isIce(BlockState state) {
        // Snow blocks and snow layers count as ice, so a snow-topped berg is still recognised.
        return state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE) || state.is(Blocks.ICE)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW);
    }

    private static BlockPos findFrozenOcean(SeedColumnSampler sampler, int seaLevel, int radius) {
        // Probes square rings, nearest ring first, with ring r at r × SEARCH_STEP blocks. For
        // example, radius 200 gives rings at 0, 96 and 192.
        for (int ring = 0; ring * SEARCH_STEP <= radius; ring++) {
            int span = ring * SEARCH_STEP;
            for (int dx = -span; dx <= span; dx += SEARCH_STEP) {
                for (int dz = -span; dz <= span; dz += SEARCH_STEP) {
                    // Points inside a ring were tested by earlier rings. Ring 2, for instance,
                    // keeps the 16 border points of its 5×5 grid.
                    if (ring > 0 && Math.abs(dx) != span && Math.abs(dz) != span) {
                        continue;
                    }
                    Holder<Biome> biome = sampler.biome(dx, seaLevel, dz);
                    // Matches any biome whose key path ends in frozen_ocean; a biome without a key
                    // gives an empty path and never matches.
                    if (biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("").endsWith("frozen_ocean")) {
                        return new BlockPos(dx, seaLevel, dz);
                    }
                }
            }
        }
        return null;
    }
}
