// Stand-in for renderpearl's BindGroupLayout: named uniforms with their kind and texel format.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record BindGroupLayout(List<Entry> entries) {
    public record Entry(String name, UniformType type, @Nullable GpuFormat format) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            return withUniform(name, type, null);
        }

        public Builder withUniform(String name, UniformType type, @Nullable GpuFormat format) {
            entries.add(new Entry(name, type, format));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
