// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: only what Seed Renderer calls.
package net.minecraft.commands;

/** Passed to command registration; Seed Renderer does not read it. */
public interface CommandBuildContext {
}
