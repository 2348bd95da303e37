// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what Seed Renderer calls.
package net.minecraft.world.level.block.entity;

/** A block's extra data; none is ever made here. */
public abstract class BlockEntity {
}
