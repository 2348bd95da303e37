// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what Seed Renderer calls.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** The client's own player: its position, and the chat lines it was shown. */
public class LocalPlayer {
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    private double x;
    private double y;
    private double z;

    public LocalPlayer(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(this.x);
    }

    public int getBlockZ() {
        return (int) Math.floor(this.z);
    }

    public void sendSystemMessage(Component message) {
        this.chat.add(message);
    }
}
