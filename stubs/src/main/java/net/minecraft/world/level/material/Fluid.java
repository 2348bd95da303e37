// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what Seed Renderer calls.
package net.minecraft.world.level.material;

/** A fluid type, with one state. */
public class Fluid {
    private final String name;
    private final FluidState state = new FluidState(this);

    Fluid(String name) { this.name = name; }

    public FluidState defaultFluidState() { return state; }

    @Override
    public String toString() { return "Fluid{minecraft:" + name + "}"; }
}
