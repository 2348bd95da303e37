// Stand-in for Minecraft (com.mojang)'s com.mojang.blaze3d.shaders.ShaderType: only what Seed Renderer calls.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
