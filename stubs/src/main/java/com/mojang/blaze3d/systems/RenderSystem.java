// Stand-in for Minecraft (com.mojang)'s com.mojang.blaze3d.systems.RenderSystem: only what Seed Renderer calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Called on the thread that owns the GL context, after making it current. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }
}
