// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** A saved template: its NBT ("palette", "blocks"). */
public class StructureTemplate {
    private final CompoundTag saved;

    public StructureTemplate(CompoundTag saved) {
        this.saved = saved;
    }

    /** Copies this template's NBT into the tag and returns it. */
    public CompoundTag save(CompoundTag tag) {
        for (String key : saved.keySet()) {
            tag.put(key, saved.get(key));
        }
        return tag;
    }

    /** Mirrors, then rotates the position about the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = mirror == Mirror.FRONT_BACK ? -pos.getX() : pos.getX();
        int z = mirror == Mirror.LEFT_RIGHT ? -pos.getZ() : pos.getZ();
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, pos.getY(), px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, pos.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, pos.getY(), pz + pz - z);
            default -> new BlockPos(x, pos.getY(), z);
        };
    }
}
