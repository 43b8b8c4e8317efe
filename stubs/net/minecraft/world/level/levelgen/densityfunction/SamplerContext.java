// Stand-in for Minecraft's sampler context: user fields and the buffer arena samplers use.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;

import org.jspecify.annotations.Nullable;

public final class SamplerContext {
    private final ContextMap fields;
    private final @Nullable DensityBufferPool arena;
    private final boolean caches;

    private SamplerContext(ContextMap fields, @Nullable DensityBufferPool arena, boolean caches) {
        this.fields = fields;
        this.arena = arena;
        this.caches = caches;
    }

    public static Builder builder() { return new Builder(); }

    public <T> @Nullable T getField(ContextKey<T> key) { return fields.getOptional(key); }

    public ScopedDensityBuffer acquireBuffer(DensityVolume volume) {
        return arena != null ? arena.acquire(volume.size()) : new ScopedDensityBuffer(volume.size(), null);
    }

    public static final class Builder {
        private ContextMap fields = ContextMap.EMPTY;
        private @Nullable DensityBufferPool arena;
        private boolean caches;

        public Builder setUserFields(ContextMap fields) { this.fields = fields; return this; }
        public Builder useBufferArena(DensityBufferPool arena) { this.arena = arena; return this; }
        public Builder enableCaches() { this.caches = true; return this; }
        public SamplerContext build() { return new SamplerContext(fields, arena, caches); }
    }
}
