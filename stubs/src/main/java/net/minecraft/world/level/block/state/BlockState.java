// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what Seed Renderer calls.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** The one state of a block (no properties); compared with ==. */
public final class BlockState {
    /** JSON form {@code {"Name": "ns:path"}}; an unknown name is an error result. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            // Only JSON ops work here, and any other ops give an error. Minecraft's codec works
            // with any DynamicOps, such as NBT, and also writes and reads a Properties map.
            if (!(ops.empty() instanceof JsonElement)) return DataResult.error(() -> "Only JSON is supported");
            JsonObject json = new JsonObject();
            json.addProperty("Name", BuiltInRegistries.BLOCK.getKey(state.block).toString());
            return DataResult.success((T) json);
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            try {
                Identifier id = Identifier.parse(((JsonElement) input).getAsJsonObject().get("Name").getAsString());
                Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
                return block != null ? DataResult.success(block.defaultBlockState()) : DataResult.error(() -> "Unknown block " + id);
            } catch (RuntimeException bad) {
                return DataResult.error(() -> "Not a block state: " + input);
            }
        }
    };

    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }

    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    public boolean isAir() { return block.isAir(); }

    public boolean liquid() { return block.isLiquid(); }

    /**
     * Only water and lava report a fluid here. In Minecraft, blocks that always hold water, such
     * as kelp_plant and seagrass, also report water.
     */
    public FluidState getFluidState() {
        return block == Blocks.WATER ? Fluids.WATER.defaultFluidState()
                : block == Blocks.LAVA ? Fluids.LAVA.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}"; }
}
