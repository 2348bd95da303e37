// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.rule.MaterialRule: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.material.rule;

import com.mojang.serialization.Codec;

/** A surface rule. Its codec answers with an error, so readers fall back to their own tables. */
public interface MaterialRule {
    Codec<MaterialRule> DIRECT_CODEC = Codec.unsupported("material rule");

    /** The rule that places nothing. */
    MaterialRule NONE = new MaterialRule() {
    };
}
