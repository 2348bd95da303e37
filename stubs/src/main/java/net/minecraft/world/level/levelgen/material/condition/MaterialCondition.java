// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.condition.MaterialCondition: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.material.condition;

import com.mojang.serialization.Codec;

/** A surface rule condition; its codec answers with an error. */
public interface MaterialCondition {
    Codec<MaterialCondition> DIRECT_CODEC = Codec.unsupported("material condition");
}
