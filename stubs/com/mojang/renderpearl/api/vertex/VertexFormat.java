// Stand-in for renderpearl's VertexFormat: named attributes and their formats, with a step rate
// (1: one element per instance).
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class VertexFormat {
    public final int stepRate;
    public final Map<String, GpuFormat> attributes;

    protected VertexFormat(int stepRate, Map<String, GpuFormat> attributes) {
        this.stepRate = stepRate;
        this.attributes = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public int stride() {
        return attributes.values().stream().mapToInt(f -> f.bytes).sum();
    }

    public static Builder builder(int stepRate) {
        return new Builder(stepRate);
    }

    public static final class Builder {
        private final int stepRate;
        private final Map<String, GpuFormat> attributes = new LinkedHashMap<>();

        Builder(int stepRate) {
            this.stepRate = stepRate;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.put(name, format);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(stepRate, attributes);
        }
    }
}
