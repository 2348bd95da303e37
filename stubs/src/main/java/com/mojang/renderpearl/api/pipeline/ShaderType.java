// Stand-in for Minecraft (com.mojang)'s com.mojang.renderpearl.api.pipeline.ShaderType: only what Seed Renderer calls.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
