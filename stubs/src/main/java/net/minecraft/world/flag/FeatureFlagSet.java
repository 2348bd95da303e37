// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: only what Seed Renderer calls.
package net.minecraft.world.flag;

/** A set of enabled feature flags; a plain value here. */
public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
