// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;

/** What a sample runs with: user fields, a buffer pool, and whether caches are on. */
public final class SamplerContext {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext(null, null, false);

    private final ContextMap fields;
    private final DensityBufferPool buffers;
    private final boolean caches;

    private SamplerContext(ContextMap fields, DensityBufferPool buffers, boolean caches) {
        this.fields = fields;
        this.buffers = buffers;
        this.caches = caches;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The user field stored under the key, or null. */
    public <T> T getField(ContextKey<T> key) {
        return fields == null ? null : fields.getOptional(key);
    }

    public boolean cachesEnabled() {
        return caches;
    }

    public DensityBufferPool bufferArena() {
        return buffers;
    }

    public static final class Builder {
        private ContextMap fields;
        private DensityBufferPool buffers;
        private boolean caches;

        public Builder setUserFields(ContextMap fields) {
            this.fields = fields;
            return this;
        }

        public Builder useBufferArena(DensityBufferPool buffers) {
            this.buffers = buffers;
            return this;
        }

        public Builder enableCaches() {
            this.caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(fields, buffers, caches);
        }
    }
}
