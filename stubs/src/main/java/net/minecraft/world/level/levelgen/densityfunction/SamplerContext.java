// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;

/** What a sample runs with: its user fields (the buffer pool and cache switch are taken and not used here). */
public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext(null);

    private final ContextMap fields;

    private SamplerContext(ContextMap fields) {
        this.fields = fields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The user field stored under the key, or null. */
    public <T> T getField(ContextKey<T> key) {
        return fields == null ? null : fields.getOptional(key);
    }

    public static final class Builder {
        private ContextMap fields;

        public Builder setUserFields(ContextMap fields) {
            this.fields = fields;
            return this;
        }

        public Builder useBufferArena(DensityBufferPool buffers) {
            return this;
        }

        public Builder enableCaches() {
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(fields);
        }
    }
}
