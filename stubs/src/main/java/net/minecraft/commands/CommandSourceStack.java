// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what Seed Renderer calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, at which permission level; keeps what it was told. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; the game may also tell online operators when it is true.
        successes.add(message.get());
    }

    public void sendFailure(Component message) {
        failures.add(message);
    }

    /** What sendSuccess delivered, in order. */
    public List<Component> successes() {
        return successes;
    }

    /** What sendFailure delivered, in order. */
    public List<Component> failures() {
        return failures;
    }
}
