// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what Seed Renderer calls.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** A block type. Each has exactly one state, made once. */
public class Block {
    final String path;
    final boolean air;
    final boolean liquid;
    private final BlockState defaultState;

    protected Block(String path, boolean air, boolean liquid) {
        this.path = path;
        this.air = air;
        this.liquid = liquid;
        this.defaultState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    /**
     * Literal path here; the game's name is translatable.
     */
    public Component getName() { return Component.literal(path); }

    public boolean isAir() { return air; }

    public boolean isLiquid() { return liquid; }

    @Override
    public String toString() { return "Block{minecraft:" + path + "}"; }
}
