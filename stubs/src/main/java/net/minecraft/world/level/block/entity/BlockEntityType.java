// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what Seed Renderer calls.
package net.minecraft.world.level.block.entity;

/** A block entity type, named; {@code T} is the block entity class. */
public record BlockEntityType<T extends BlockEntity>(String name) {
}
