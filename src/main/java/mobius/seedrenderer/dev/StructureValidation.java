package mobius.seedrenderer.dev;

import java.util.ArrayList;
import java.util.List;

import mobius.seedrenderer.dh.Structures;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Checks OUR villages and pillager outposts against the game's own placement,
 * chunk by chunk.
 *
 * A site is found first, and then set against the carve-out in
 * {@link Structures#carriesStructure}. What is compared here is what we draw:
 * the site landing on the chunk and surviving that carve-out.
 *
 * The report counts where we draw a structure that the game does not place,
 * where the game places one and we do not, and where both agree, and gives
 * the agreement as a percentage.
 */
public final class StructureValidation {

    private StructureValidation() {
    }

    /**
     * name labels the report lines, set is the structure set's path under the minecraft namespace,
     * and ours is the matching set on our side.
     */
    private record Checked(String name, String set, Structures.Set ours) {
    }

    private static final List<Checked> CHECKED = List.of(
        new Checked("pillager outposts", "pillager_outposts", Structures.Set.PILLAGER_OUTPOST),
        new Checked("villages", "villages", Structures.Set.VILLAGE)
    );

    /** {@code radius} chunks either side of the origin, each scanned. */
    public static List<String> run(ServerLevel level, int radius) {
        List<String> out = new ArrayList<>();

        // The structure state carries the seed the game uses for placement. It
        // is not necessarily the world seed, so both are reported.
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // Our sites are computed from the level seed, not the structure state's seed, so a
        // DIFFERENT line above explains a low agreement.
        long seed = level.getSeed();
        out.add("level seed " + level.getSeed()
            + ", structure state seed " + state.getLevelSeed()
            + (level.getSeed() == state.getLevelSeed() ? " — the same" : " — DIFFERENT"));
        // Counted in long, since (2 * radius + 1) squared overflows int for large radii. For
        // radius 10 this is 21 * 21 = 441 chunks.
        out.add("Seed " + seed + ", comparing " + (2L * radius + 1) * (2L * radius + 1)
            + " chunks against the game's own placement.");

        // Labelled so that a failure inside the chunk scan abandons the whole set. Its partial
        // counts and examples are then never reported.
        sets:
        for (Checked set : CHECKED) {
            StructurePlacement placement = placementOf(level, set.set());
            if (placement == null) {
                out.add(set.name() + ": no such structure set in this world.");
                continue;
            }

            int both = 0;
            int oursOnly = 0;
            int theirsOnly = 0;
            List<String> examples = new ArrayList<>();

            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Without the game's answer there is nothing to grade
                    // against; the failure is reported rather than papered over.
                    boolean theirs;
                    try {
                        theirs = placement.isStructureChunk(state, x, z);
                    } catch (RuntimeException ungraded) {
                        out.add(set.name() + ": the game would not answer (" + ungraded + ")");
                        // Ends this set's scan. The summary line below is skipped for it, and the
                        // next set is checked.
                        continue sets;
                    }
                    boolean sited = drawnHere(seed, set.ours(), x, z);

                    if (theirs && sited) {
                        both++;
                    } else if (sited) {
                        oursOnly++;
                        // The cap of six is shared by both kinds of disagreement. The first ones
                        // found in scan order (x outer, z inner) are kept.
                        if (examples.size() < 6) {
                            examples.add("   ours only at chunk " + x + "," + z);
                        }
                    } else if (theirs) {
                        theirsOnly++;
                        if (examples.size() < 6) {
                            examples.add("   theirs only at chunk " + x + "," + z);
                        }
                    }
                }
            }

            int truth = both + theirsOnly;
            // A site we nowhere put is as wrong as one we invented.
            int pct = (truth + oursOnly == 0) ? 100 : (int) Math.round(100.0 * both / (truth + oursOnly));
            out.add(set.name() + ": " + both + " in both, " + oursOnly + " only ours, "
                + theirsOnly + " only theirs — " + pct + "% agreement");
            out.addAll(examples);
        }
        return out;
    }

    /** Whether we draw the structure at this chunk: our site lands here and survives the carve-out. */
    private static boolean drawnHere(long seed, Structures.Set set, int chunkX, int chunkZ) {
        return siteLandsHere(seed, set, chunkX, chunkZ)
            && Structures.carriesStructure(seed, set, chunkX, chunkZ);
    }

    /** Whether our site for the region lands exactly on {@code (chunkX,chunkZ)}, before any carve-out. */
    private static boolean siteLandsHere(long seed, Structures.Set set, int chunkX, int chunkZ) {
        // floorDiv keeps negative chunks in negative regions. With a spacing of 32, chunk -1 is in
        // region -1, whereas plain division would put it in region 0.
        int regionX = Math.floorDiv(chunkX, Structures.spacingOf(set));
        int regionZ = Math.floorDiv(chunkZ, Structures.spacingOf(set));
        long site = Structures.siteInRegion(seed, set, regionX, regionZ);
        return Structures.chunkX(site) == chunkX && Structures.chunkZ(site) == chunkZ;
    }

    /**
     * Any runtime failure while building the key or looking it up yields null. The caller then
     * reports the set as missing rather than aborting the run.
     */
    private static StructurePlacement placementOf(ServerLevel level, String set) {
        try {
            ResourceKey<StructureSet> key = ResourceKey.create(
                Registries.STRUCTURE_SET, Identifier.tryParse("minecraft:" + set));
            Holder<StructureSet> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET).getOrThrow(key);
            return holder.value().placement();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
