// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what Seed Renderer calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** Block tags, with members written out by hand for the blocks the stand-in knows. */
public final class BlockTags {
    public static final TagKey<Block> LOGS = TagKey.of(Registries.BLOCK, "logs", "oak_log", "spruce_log", "birch_log",
            "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log", "poplar_log",
            "crimson_stem", "warped_stem");
    public static final TagKey<Block> LEAVES = TagKey.of(Registries.BLOCK, "leaves", "oak_leaves", "spruce_leaves",
            "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves",
            "pale_oak_leaves", "yellow_poplar_leaves", "orange_poplar_leaves", "red_poplar_leaves");
    public static final TagKey<Block> CANNOT_SUPPORT_SNOW_LAYER =
            TagKey.of(Registries.BLOCK, "cannot_support_snow_layer", "ice", "packed_ice", "barrier");

    private BlockTags() {
    }

    static void load() {
    }
}
