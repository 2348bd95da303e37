// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: only what Seed Renderer calls.
package net.minecraft.world.flag;

/** The default flag set. */
public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();

    private FeatureFlags() {
    }
}
