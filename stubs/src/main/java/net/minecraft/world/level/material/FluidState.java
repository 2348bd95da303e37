// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what Seed Renderer calls.
package net.minecraft.world.level.material;

/** The state of a fluid; empty for every non-liquid block. */
public final class FluidState {
    /**
     * Only the type is kept; Minecraft's fluid states also hold a level and a falling flag.
     */
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean is(Fluid fluid) { return type == fluid; }

    @Override
    public String toString() { return type.toString(); }
}
