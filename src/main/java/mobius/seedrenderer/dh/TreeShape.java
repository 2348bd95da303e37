package mobius.seedrenderer.dh;

import net.minecraft.world.level.block.state.BlockState;

/**
 * <p>One tree species as the scatterer draws it.</p>
 */
public interface TreeShape {

    /**
     * The canopy and trunk methods below shape a tree only when captures() is null. A shape with
     * templates is drawn from its template, lowered by sinkDepth instead.
     */
    BlockState log();

    BlockState leaves();

    /** Leaf radius out from the trunk line; sets the reach of the rules holding the species. */
    float canopyRadius();

    /** The exposed trunk's height, rolled once per tree off the caller's {@code roll}. */
    int trunkHeightFor(float roll);

    /** The canopy's top rim at a column's distance from the trunk line, or negative when nothing covers it. */
    float canopyTopAt(float radius);

    /** The canopy's bottom rim at a column's distance from the trunk line. */
    float canopyBottomAt(float radius);

    /**
     * <p>Whether the shape floats at the water surface instead of rooting on the floor.</p>
     */
    boolean floats();

    /**
     * <p>How far a template body sinks below the floor it is placed on.</p>
     */
    int sinkDepth();

    /** Registered templates; null draws the parametric canopy. */
    TreeTemplates.Set captures();
}
