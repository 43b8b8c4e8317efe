// Stand-in for renderpearl's RenderPipeline: the description the builder collects; compiled by RenderSystem.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             List<BindGroupLayout> layouts, Map<Integer, VertexFormat> vertexBindings,
                             Map<String, Float> defines, PrimitiveTopology topology,
                             DepthStencilState depthStencil, ColorTargetState colorTarget, boolean cull) {

    public static Builder builder() {
        return new Builder();
    }

    /** Every uniform name its layouts declare. */
    public List<String> uniformNames() {
        return layouts.stream().flatMap(l -> l.entries().stream()).map(BindGroupLayout.Entry::name).toList();
    }

    public static final class Builder {
        private @Nullable Identifier location, vertex, fragment;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> bindings = new LinkedHashMap<>();
        private final Map<String, Float> defines = new LinkedHashMap<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private DepthStencilState depth = DepthStencilState.DEFAULT;
        private ColorTargetState color = ColorTargetState.DEFAULT;
        private boolean cull = true;

        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(Identifier id) { vertex = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragment = id; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { bindings.put(slot, format); return this; }
        public Builder withShaderDefine(String name) { defines.put(name, null); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology t) { topology = t; return this; }
        public Builder withDepthStencilState(DepthStencilState s) { depth = s; return this; }
        public Builder withColorTargetState(ColorTargetState s) { color = s; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }

        public RenderPipeline build() {
            if (location == null || vertex == null || fragment == null) throw new IllegalStateException("pipeline without location or shaders");
            return new RenderPipeline(location, vertex, fragment, List.copyOf(layouts), new LinkedHashMap<>(bindings),
                    new LinkedHashMap<>(defines), topology, depth, color, cull);
        }
    }
}
