// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: only what Seed Renderer calls.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

public class ShaderManager {
    /** The loaded shader sources, by id and stage. */
    public static final class Configs {
        private final Map<Source, String> sources;

        public Configs(Map<Source, String> sources) {
            this.sources = Map.copyOf(sources);
        }

        public String getShader(Identifier id, ShaderType type) {
            return this.sources.get(new Source(id, type));
        }
    }

    public record Source(Identifier id, ShaderType type) {
    }
}
