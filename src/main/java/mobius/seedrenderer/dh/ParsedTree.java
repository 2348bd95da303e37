/*
 * Describes a tree species by its blocks, trunk range and canopy profile, and answers TreeShape
 * queries from those fields, passing this tree's radius and height to TreeSpecies for the canopy
 * curves. grownInto gives a copy whose captures and canopy radius follow the templates actually
 * grown.
 */
package mobius.seedrenderer.dh;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A tree with its blocks, trunk, crown profile and captured templates.
 */
public record ParsedTree(
        String name,
        BlockState log,
        BlockState leaves,
        int trunkHeight,
        int trunkVariation,
        float canopyRadius,
        int canopyHeight,
        TreeSpecies.Profile profile,
        TreeTemplates.Set captures
) implements TreeShape
{
    /**
     * This tree with the templates it actually grew; the canopy radius reaches
     * the diagonal of their widest footprint.
     */
    ParsedTree grownInto(TreeTemplates.Set grown)
    {
        // Times the square root of 2 to reach a square footprint's corner: a widest radius of 3
        // gives about 4.24.
        return new ParsedTree(
                this.name,
                this.log,
                this.leaves,
                this.trunkHeight,
                this.trunkVariation,
                (float) (grown.maxRadius() * Math.sqrt(2)),
                this.canopyHeight,
                this.profile,
                grown
        );
    }

    @Override
    public int trunkHeightFor(float roll)
    {
        // Spreads roll over variation + 1 steps: with trunkHeight 5 and variation 2, a roll of 0.5
        // gives 5 + (int) 1.5 = 6.
        return this.trunkHeight + (int) (roll * (this.trunkVariation + 1));
    }

    @Override
    public float canopyTopAt(float radius)
    {
        return TreeSpecies.canopyTop(this.profile, radius, this.canopyRadius, this.canopyHeight);
    }

    @Override
    public float canopyBottomAt(float radius)
    {
        return TreeSpecies.canopyBottom(this.profile, radius, this.canopyRadius, this.canopyHeight);
    }

    @Override
    public boolean floats()
    {
        return false;
    }

    @Override
    public int sinkDepth()
    {
        return 0;
    }
}
