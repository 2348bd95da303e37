// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTypes: only what Seed Renderer calls.
package net.minecraft.world.level.block.entity;

/** The block entity types the project names. */
public final class BlockEntityTypes {
    public static final BlockEntityType<BlockEntity> BEEHIVE = new BlockEntityType<>("beehive");

    private BlockEntityTypes() {
    }
}
