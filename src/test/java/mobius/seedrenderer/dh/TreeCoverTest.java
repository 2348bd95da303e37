/*
 * Checks that where two tree shapes are scattered over the same 64 by 64 area, each column's
 * canopy top is the higher of the tops the two shapes give when sampled alone. One shape places a
 * captured template, a flat leaf disk, and the other is drawn from a trunk height and a canopy
 * radius. Each column is sampled three times: with both shapes, and with each shape paired with a
 * template-holding shape whose template set is empty.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Job 2's trees: where scattered trees overlap, the column shows the one that reaches highest, drawn or templated. */
class TreeCoverTest {

    @Test
    void theTallestOfTemplateAndDrawnTreesWins() {
        // Put in place of either shape for the single-shape samples, so every sample still passes
        // two shapes with equal weights.
        TreeShape noTemplate = shape(0, template(List.of()));
        // Two cases, so each kind wins once: a template topping out at 3 under a drawn trunk of
        // 20, and a template at 30 over a trunk of 2.
        for (int[] heights : new int[][] {{3, 20}, {30, 2}}) {
            TreeShape templated = shape(0, template(disk(heights[0])));
            TreeShape drawn = shape(heights[1], null);
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    TreeCover.Canopy both = sample(x, z, templated, drawn);
                    TreeCover.Canopy templateOnly = sample(x, z, templated, noTemplate);
                    TreeCover.Canopy drawnOnly = sample(x, z, noTemplate, drawn);
                    // An absent canopy counts as 0 on both sides, so a column neither single
                    // sample covers must come out empty, or with top 0, in the combined sample.
                    int expected = Math.max(templateOnly.present ? templateOnly.top() : 0, drawnOnly.present ? drawnOnly.top() : 0);
                    assertEquals(expected, both.present ? both.top() : 0, x + "," + z + " heights " + heights[0] + "/" + heights[1]);
                }
            }
        }
    }

    private static TreeCover.Canopy sample(int x, int z, TreeShape first, TreeShape second) {
        TreeCover.Canopy canopy = new TreeCover.Canopy();
        // Seed 42, area size 64, and the two shapes weighted 1 and 1; the result is written into
        // the canopy passed in.
        TreeCover.sample(42L, x, z, 64, TreeCover.Rule.of(50, new TreeShape[] {first, second}, new double[] {1, 1}), null, canopy);
        return canopy;
    }

    /** A flat disk of leaves of radius 4, its top {@code height} above the anchor. */
    private static List<BlockPos> disk(int height) {
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Keeps offsets within radius 4: (4, 0) gives 16 and is kept, while (3, 3) gives
                // 18 and is dropped.
                if (dx * dx + dz * dz <= 16) blocks.add(new BlockPos(dx, height - 1, dz));
            }
        }
        return blocks;
    }

    private static TreeTemplates.Set template(List<BlockPos> blocks) {
        List<BlockState> states = blocks.stream().map(b -> Blocks.OAK_LEAVES.defaultBlockState()).toList();
        // Every block gets oak leaves, and the set holds one template with weight 1.
        return new TreeTemplates.Set(new TreeTemplate[] {TreeTemplate.placed("test", blocks, states)}, new double[] {1}, 4);
    }

    /** A grounded shape: drawn with a trunk {@code trunk} high and a canopy of radius 4 when it has no templates. */
    private static TreeShape shape(int trunk, TreeTemplates.Set captures) {
        return new TreeShape() {
            public BlockState log() { return Blocks.OAK_LOG.defaultBlockState(); }
            public BlockState leaves() { return Blocks.OAK_LEAVES.defaultBlockState(); }
            public float canopyRadius() { return 4; }
            public int trunkHeightFor(float roll) { return trunk; }
            // The drawn canopy is flat, reaching 2 above its base anywhere within radius 4 and
            // nowhere beyond it.
            public float canopyTopAt(float radius) { return radius <= 4 ? 2 : -1; }
            public float canopyBottomAt(float radius) { return 0; }
            public boolean floats() { return false; }
            public int sinkDepth() { return 0; }
            public TreeTemplates.Set captures() { return captures; }
        };
    }
}
