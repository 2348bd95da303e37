// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what Seed Renderer calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** A player in a level; keeps the system messages it was sent. */
public class ServerPlayer extends Entity {
    private final ServerLevel level;
    private BlockPos position = BlockPos.ZERO;
    public final List<Component> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(uuid);
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void setPos(BlockPos position) {
        this.position = position;
    }

    /** Standing at the middle of its block. */
    public Vec3 position() {
        return new Vec3(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(position);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
